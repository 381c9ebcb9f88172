package com.d.a.callback;

import com.app.sdk.error.ApiResult;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Argument order matters here: prevCursor comes between splitItems and pinnedItems, and nextCursor
 * comes after pinnedItems.
 */
public interface ListingCallback {
    void onListing(boolean success, JSONObject itemObj, JSONArray listItems, JSONArray splitItems, String prevCursor, JSONArray pinnedItems, String nextCursor, ApiResult result);
}
