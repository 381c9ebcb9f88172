package com.d.a.callback;

import com.app.sdk.error.ApiResult;

/**
 * Wish-list results: a list updated, the lists loaded, a list created, a list deleted.
 */
public interface LoadCallback {
    public void onWishListUpdated(boolean success, ApiResult result);
    public void onWishListsLoaded(boolean success, ApiResult result);
    public void onWishListCreated(boolean success, ApiResult result);
    public void onWishListDeleted(boolean success, ApiResult result);
}
