/*
 * Receives the outcomes of campaign operations. Every method takes a success flag, an ApiResult
 * and a JSONObject, so one listener can handle entries, profiles, images, votes, campaign data and
 * entry counts.
 */
package com.app.sdk.campaign.callback;

import com.app.sdk.error.ApiResult;
import com.d.a.feed.Entry;

import org.json.JSONObject;

public interface CampaignCallback {
    void onEntryAdded2( boolean success, ApiResult result, JSONObject entry );
    void onEntryDeleted( boolean success, ApiResult result, JSONObject entry );
    /**
     * The only method that also carries an Entry holding the loaded entries.
     */
    void onEntriesLoaded( boolean success, Entry entries, ApiResult result, JSONObject entry );
    void onProfileLoaded( boolean success, ApiResult result, JSONObject profile );
    void onImageUploaded( boolean success, ApiResult result, JSONObject uri );
    void onVoteSubmitted( boolean success, ApiResult result, JSONObject vote );
    void onCampaignLoaded( boolean success, ApiResult result, JSONObject campaign );
    void onNumberEntriesLoaded( boolean success, ApiResult result, JSONObject number );
}
