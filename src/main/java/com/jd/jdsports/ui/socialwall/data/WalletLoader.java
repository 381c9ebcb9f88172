/*
 * Hands a MaskedWallet to WalletUtils.handleMaskedWallet, acting as the ItemCallback, and relays
 * the outcome to the WalletCallback given to loadWallet. Of its callback methods, only
 * onUpdatedItem forwards a result; the others ignore their arguments.
 */
package com.jd.jdsports.ui.socialwall.data;

import android.content.Context;
import android.support.annotation.NonNull;

import com.d.a.callback.ItemCallback;
import com.app.sdk.error.ApiResult;
import com.google.android.gms.wallet.MaskedWallet;
import com.jd.jdsports.util.WalletUtils;

import org.json.JSONObject;

public class WalletLoader implements ItemCallback, WalletContract {

    /**
     * Overwritten by each loadWallet call, so whatever onUpdatedItem reports goes to the most
     * recent callback.
     */
    private WalletCallback listener;

    @Override
    public void loadWallet(@NonNull WalletCallback callback, Context context, MaskedWallet maskedWallet) {
        listener = callback;
        WalletUtils.handleMaskedWallet(context, this, maskedWallet);
    }

    @Override
    public void onItem(boolean success, ApiResult apiResult, JSONObject jsonObject) {

    }

    @Override
    public void onUpdatedItem(boolean success, ApiResult apiResult, JSONObject jsonObject) {
        if (success) {
            listener.onSuccess();
        } else {
            // The error text is read from apiResult, so a failure must come with a non-null
            // ApiResult. Success passes no data on, not even the JSON object.
            listener.onError(apiResult.getMessage());
        }
    }

    @Override
    public void onDeletedItem(boolean success, ApiResult apiResult, JSONObject jsonObject) {

    }

    @Override
    public void onSavedItem(boolean success, ApiResult apiResult, JSONObject jsonObject) {

    }

    @Override
    public void onSent(boolean success, ApiResult apiResult, JSONObject jsonObject) {

    }

    @Override
    public void onPublished(boolean success, ApiResult apiResult, JSONObject jsonObject) {

    }

    @Override
    public void onCleared(boolean success, ApiResult apiResult) {

    }

    @Override
    public void onAdded(boolean success, ApiResult apiResult) {

    }

    @Override
    public void onRemoved(boolean success, ApiResult apiResult) {

    }

}
