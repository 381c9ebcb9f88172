/*
 * Carries out PostContract through the Basket singleton, acting as the ActionCallback for both
 * requests. loadPosts adds to the cart, and its outcome reaches the PostListener through
 * onFetched, onLiked or onDeleted. submitRequest confirms the order, and its outcome reaches the
 * WalletListener through onReported. Each listener has its own field, so both requests can be
 * outstanding at once. A second call of the same method replaces that method's earlier listener.
 */
package com.jd.jdsports.ui.socialwall.data;

import android.support.annotation.NonNull;

import com.d.a.callback.ActionCallback;
import com.app.sdk.error.ApiResult;
import com.app.core.model.payment.Basket;
import com.app.sdk.model.customer.CustomerAccount;

import org.json.JSONArray;
import org.json.JSONObject;

public class PostLoader implements ActionCallback, PostContract {

    private PostListener postListener;
    private WalletListener walletListener;

    @Override
    public void loadPosts(@NonNull PostListener listener, String token, JSONArray jsonArray) {
        postListener = listener;
        // Passes the token with a fixed quantity of 1 and the JSON array. The result comes only
        // through a callback, never as a return value.
        Basket.getInstance().addToCart(token, 1, jsonArray, this);
    }

    @Override
    public void submitRequest(@NonNull WalletListener listener, CustomerAccount customerAccount, boolean pay) {
        walletListener = listener;
        // The flag is forwarded unchanged, and the last confirmOrder argument is always null here.
        Basket.getInstance().confirmOrder(customerAccount, this, pay, null);
    }

    @Override
    public void onStatus(boolean success, ApiResult apiResult) {

    }

    @Override
    public void onError(boolean success, ApiResult apiResult) {

    }

    /**
     * Shared by the three callbacks that can end a loadPosts request. postListener is set only in
     * loadPosts, so loadPosts must have been called before any of them fires.
     */
    private void notifyListener(boolean success) {
        if (success) {
            postListener.onSuccess();
        } else {
            postListener.onFailure();
        }
    }

    @Override
    public void onFetched(boolean success, ApiResult apiResult, JSONObject jsonObject) {
        notifyListener(success);
    }

    @Override
    public void onArrayResult(boolean success, ApiResult apiResult, JSONArray jsonArray) {

    }

    @Override
    public void onLiked(boolean success, ApiResult apiResult, JSONObject jsonObject) {
        notifyListener(success);
    }

    @Override
    public void onFollowed(boolean success, ApiResult apiResult, JSONObject jsonObject) {

    }

    @Override
    public void onSubscribed(boolean success, ApiResult apiResult, JSONObject jsonObject) {

    }

    @Override
    public void onDeleted(boolean success, ApiResult apiResult, JSONObject jsonObject) {
        notifyListener(success);
    }

    // Result of the order confirmation started in submitRequest
    @Override
    public void onReported(boolean success, ApiResult apiResult, JSONObject jsonObject) {
        if (success) {
            walletListener.onSuccess();
        } else {
            // On failure the error text is read from apiResult, so a failed confirmation must
            // supply a non-null ApiResult.
            walletListener.onError(apiResult.getMessage());
        }
    }

    @Override
    public void onShared(boolean success, ApiResult apiResult, JSONObject jsonObject) {

    }

    @Override
    public void onSaved(boolean success, ApiResult apiResult, JSONObject jsonObject) {

    }

    @Override
    public void onUpdated(boolean success, ApiResult apiResult, JSONObject jsonObject) {

    }

    @Override
    public void onLoaded(boolean success, ApiResult apiResult, JSONObject jsonObject) {

    }
}
