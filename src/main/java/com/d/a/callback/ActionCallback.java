/*
 * Declares result hooks that each pass a success flag and an ApiResult status; eleven of the
 * thirteen also pass a JSON payload, a JSONArray for the array result and a JSONObject for the
 * rest, while the status and error hooks carry no payload.
 */
package com.d.a.callback;

import com.app.sdk.error.ApiResult;

import org.json.JSONArray;
import org.json.JSONObject;

public interface ActionCallback {

    void onStatus(boolean success, ApiResult status);
    void onArrayResult(boolean success, ApiResult status, JSONArray array);
    void onLoaded(boolean success, ApiResult status, JSONObject obj);
    void onSaved(boolean success, ApiResult status, JSONObject obj);
    void onDeleted(boolean success, ApiResult status, JSONObject obj);
    void onUpdated(boolean success, ApiResult status, JSONObject obj);
    void onError(boolean success, ApiResult status);
    void onFetched(boolean success, ApiResult status, JSONObject obj);
    void onFollowed(boolean success, ApiResult status, JSONObject obj);
    void onLiked(boolean success, ApiResult status, JSONObject obj);
    void onShared(boolean success, ApiResult status, JSONObject obj);
    void onReported(boolean success, ApiResult status, JSONObject obj);
    void onSubscribed(boolean success, ApiResult status, JSONObject obj);
}
