/*
 * Single-method listener reporting a vote's success flag, ApiResult and JSON.
 */
package com.app.sdk.campaign.callback;

import com.app.sdk.error.ApiResult;

import org.json.JSONObject;

public interface VoteCallback {
    void onVoteResult(boolean success, ApiResult result, JSONObject vote);
}
