/*
 * Defines two separate requests, each with its own listener. loadPosts sends a string and a JSON
 * array and reports plain success or failure. submitRequest sends a customer account and a flag
 * and reports success or an error message.
 */
package com.jd.jdsports.ui.socialwall.data;

import android.support.annotation.NonNull;

import com.app.sdk.model.customer.CustomerAccount;

import org.json.JSONArray;

public interface PostContract {
    interface PostListener {
        void onSuccess();

        void onFailure();
    }

    interface WalletListener {
        void onSuccess();

        void onError(String message);
    }

    void loadPosts(@NonNull PostListener postListener, String s, JSONArray jsonArray);
    void submitRequest(@NonNull WalletListener walletListener, CustomerAccount customerAccount, boolean expressCheckout);
}
