/*
 * Builds campaign endpoint URLs from the shared ApiConfig singleton and hands each one to
 * RequestManager, which reports the outcome to the caller's ResponseListener. Every method follows
 * the same order: form the path from the base URL and campaign id, append any method-specific
 * query parameters, end with channel and api_key, send the request, then log the URL through
 * ApiLogger. Config values are read at call time, so ApiConfig must be filled in before any
 * request, and later changes affect only later requests. Each method passes its own number, 61 to
 * 66, along with the DefaultResponseParser class name.
 */
package com.app.sdk.campaign.api;

import com.app.sdk.core.ApiConfig;
import com.d.a.callback.ResponseListener;
import com.app.sdk.log.ApiLogger;
import com.d.a.request.DefaultResponseParser;
import com.d.a.request.RequestManager;

/**
 * Builds and sends the campaign requests for entries and images.
 */
public class EntryApi {

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static EntryApi instance = null;
    /**
     * Fully qualified name of DefaultResponseParser, passed as a string with every request.
     */
    private static final String clientClassName = DefaultResponseParser.class.getName();
    protected EntryApi() {
    }

    public static EntryApi getInstance() {
        if (instance == null) {
            instance = new EntryApi();
        }
        return instance;
    }

    /**
     * GET entry
     * @param responseListener
     */
    public void requestNumberEntries(ResponseListener responseListener) {
        // With baseUrl set to B, campaign 42, channel web and key K, this yields
        // B/campaigns/42/app?channel=web&api_key=K, because setBaseUrl stores the trailing slash.
        String strUrl = ApiConfig.getInstance().getBaseUrl() + "campaigns/" + ApiConfig.getInstance().getCampaignId() + "/app";
        strUrl += "?channel="+ ApiConfig.getInstance().getChannel() + "&api_key="+ ApiConfig.getInstance().getApiKey();

        RequestManager.getInstance().execute(strUrl, responseListener, clientClassName, 61, false);
        ApiLogger.getInstance().log("ContestAPI", "contestNumberEntries()", "GET", String.format("URL: %s", strUrl));
    }

    /*
      GET latest entries
     */
    public void requestLatestEntries(String longAnswer1, String q, int from, int max, ResponseListener responseListener, String location) {
        String strUrl = ApiConfig.getInstance().getBaseUrl() + "campaigns/" + ApiConfig.getInstance().getCampaignId() + "/entries";
        // from and max go in as plain integers, and location is appended after them as given.
        strUrl += "?from=" + from + "&max=" + max;
        strUrl += "&location="+ location + "&channel="+ ApiConfig.getInstance().getChannel() + "&api_key="+ ApiConfig.getInstance().getApiKey();

        RequestManager.getInstance().execute(strUrl, responseListener, clientClassName, 62, false);
        ApiLogger.getInstance().log("ContestAPI", "latestEntriesRequest()", "GET", String.format("URL: %s", strUrl));
    }

    public void requestProfile(String fbId, ResponseListener responseListener){
        String strUrl = ApiConfig.getInstance().getBaseUrl() + "campaigns/" + ApiConfig.getInstance().getCampaignId() + "/app";
        // Same app path as requestNumberEntries, told apart only by the FBID parameter placed
        // first in the query.
        strUrl += "?FBID=" + fbId;
        strUrl +="&channel="+ ApiConfig.getInstance().getChannel() + "&api_key="+ ApiConfig.getInstance().getApiKey();

        RequestManager.getInstance().execute(strUrl, responseListener, clientClassName, 63, false);
        ApiLogger.getInstance().log("ContestProfilesAPI", "profileRequest()", "GET", String.format("URL: %s", strUrl));
    }

    /**
     * POST
     * @param imageUri
     * @param entryId
     * @param responseListener
     */
    public void uploadEntryImage(String imageUri, int entryId, ResponseListener responseListener) {
        String strUrl = ApiConfig.getInstance().getBaseUrl() + "campaigns/" + ApiConfig.getInstance().getCampaignId() + "/images";

        // skipChecks=1 is sent with every upload, followed by channel and key.
        strUrl+="?skipChecks=1&channel="+ ApiConfig.getInstance().getChannel() + "&api_key="+ ApiConfig.getInstance().getApiKey();

        // imageUri is passed in the payload position with no content type, unlike addEntry, which
        // sets JSON.
        RequestManager.getInstance().postAsync(strUrl, responseListener, clientClassName, 64, imageUri, null, false);
        ApiLogger.getInstance().log("ContestAPI", "contestEntryUploadImageRequest()", "UPLOADIMAGE", String.format("URL: %s PAYLOAD: %s", strUrl, imageUri));
    }

    /**
     * POST
     * @param postBody
     * @param responseListener
     */
    public void addEntry(String postBody, ResponseListener responseListener) {
        String strUrl = ApiConfig.getInstance().getBaseUrl() + "campaigns/" + ApiConfig.getInstance().getCampaignId() + "/entries";

        strUrl+="?channel="+ ApiConfig.getInstance().getChannel() + "&api_key="+ ApiConfig.getInstance().getApiKey();

        // The JSON content type is set only when a body exists, so a null body goes out with no
        // content type.
        String contentType = (postBody != null) ? "application/json" : null;
        RequestManager.getInstance().postAsync(strUrl, responseListener, clientClassName, 65, postBody, contentType, false);
        ApiLogger.getInstance().log("ContestAPI", "contestEntryAddRequest()", "POST", String.format("URL: %s PAYLOAD: %s", strUrl, postBody));
    }

    /**
     * DELETE
     * @param entryId
     * @param fbId
     * @param responseListener
     */
    public void deleteEntry(String entryId,  String fbId, ResponseListener responseListener) {
        String strUrl = ApiConfig.getInstance().getBaseUrl() + "campaigns/" + ApiConfig.getInstance().getCampaignId() + "/entries";
        // entryId becomes a path segment, giving a URL like entries/7?FBID=...
        strUrl += "/" + entryId;
        strUrl += "?FBID=" + fbId;
        strUrl += "&channel="+ ApiConfig.getInstance().getChannel() + "&api_key="+ ApiConfig.getInstance().getApiKey();

        // No body or content type goes with the delete, so the entry is identified by the URL
        // alone.
        RequestManager.getInstance().deleteAsync(strUrl, responseListener, clientClassName, 66, null, null, false);
        ApiLogger.getInstance().log("ContestAPI", "contestEntryAddRequest()", "DELETE", String.format("URL: %s", strUrl));
    }
}
