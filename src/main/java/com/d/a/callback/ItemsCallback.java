/*
 * Delivers Address3 results with a success flag, either as a list or as one item.
 */
package com.d.a.callback;

import com.app.sdk.model.customer.Address3;

import java.util.List;

public interface ItemsCallback {
    void onItems(boolean success, List<Address3> items);
    void onItem(boolean success, Address3 item);
}
