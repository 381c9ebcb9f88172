/*
 * Declares an interface that has no members of its own.
 */
package com.jd.jdsports.ui.orders.marker;

public interface OrdersMarker {
}
