package com.d.a.callback;

import com.app.sdk.error.ApiResult;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Argument order matters here: title comes between navItems and bannerHolders, and pageName comes
 * after bannerHolders.
 */
public interface ListingCallback {
    void onListing(boolean success, JSONObject capabilities, JSONArray splashContent, JSONArray navItems, String title, JSONArray bannerHolders, String pageName, ApiResult error);
}
