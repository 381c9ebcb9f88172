/*
 * Holds a list of Order objects, with no behaviour of its own.
 */
package uk.co.privirio.meshapi.objects;

import java.util.List;

public class OrderList {

    public List<Order> orders;

}
