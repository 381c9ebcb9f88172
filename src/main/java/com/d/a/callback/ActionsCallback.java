/*
 * Declares result hooks for paired toggle actions such as block and unblock or mute and unmute,
 * plus a notify hook; each passes a success flag and an ApiResult, and all except onActionComplete
 * also pass the JSONObject response.
 */
package com.d.a.callback;

import com.app.sdk.error.ApiResult;

import org.json.JSONObject;

public interface ActionsCallback {
    void onActionComplete(boolean success, ApiResult result);
    void onBlocked(boolean success, ApiResult result, JSONObject response);
    void onUnblocked(boolean success, ApiResult result, JSONObject response);
    void onMuted(boolean success, ApiResult result, JSONObject response);
    void onUnmuted(boolean success, ApiResult result, JSONObject response);
    void onPinned(boolean success, ApiResult result, JSONObject response);
    void onUnpinned(boolean success, ApiResult result, JSONObject response);
    void onHidden(boolean success, ApiResult result, JSONObject response);
    void onShown(boolean success, ApiResult result, JSONObject response);
    void onNotified(boolean success, ApiResult result, JSONObject response);
}
