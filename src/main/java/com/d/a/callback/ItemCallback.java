/*
 * Item-operation hooks, each passing a success flag and ApiResult status; removal, addition and
 * clearing pass nothing else, while the other six also pass the affected item as a JSONObject.
 */
package com.d.a.callback;

import com.app.sdk.error.ApiResult;

import org.json.JSONObject;

public interface ItemCallback {
    void onItem(boolean success, ApiResult status, JSONObject obj);
    void onRemoved(boolean success, ApiResult status);
    void onAdded(boolean success, ApiResult status);
    void onCleared(boolean success, ApiResult status);
    void onUpdatedItem(boolean success, ApiResult status, JSONObject obj);
    void onDeletedItem(boolean success, ApiResult status, JSONObject obj);
    void onSavedItem(boolean success, ApiResult status, JSONObject obj);
    void onSent(boolean success, ApiResult status, JSONObject obj);
    void onPublished(boolean success, ApiResult status, JSONObject obj);
}
