/*
 * Receives profile outcomes as a success flag, an ApiResult and JSON, and onProfilesLoaded also
 * carries the loaded Entry.
 */
package com.app.sdk.campaign.callback;

import com.app.sdk.error.ApiResult;
import com.d.a.feed.Entry;

import org.json.JSONObject;

public interface ProfileCallback {
    void onEntryAdded(boolean success, ApiResult result, JSONObject entry);
    void onProfilesLoaded(boolean success, Entry entries, ApiResult result, JSONObject entry );
}
