/*
 * Reports a success flag with a message, and in the details hook also a Store.
 */
package com.d.a.callback;

import com.shop.app.data.store.Store;

public interface MessageCallback {
    void onMessage(boolean success, String message);
    void onMessageDetails(boolean success, String message, Store store);
}
