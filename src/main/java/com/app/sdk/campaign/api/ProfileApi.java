/*
 * Builds GET and POST requests on a campaign's entries endpoint from ApiConfig values, sends them
 * through RequestManager with DefaultResponseParser's class name, and then logs each URL. Query
 * parameters are joined by string concatenation in a fixed order, and optional ones are skipped
 * when null or empty.
 */
package com.app.sdk.campaign.api;

import com.app.sdk.core.ApiConfig;
import com.d.a.callback.ResponseListener;
import com.app.sdk.log.ApiLogger;
import com.d.a.request.DefaultResponseParser;
import com.d.a.request.RequestManager;

public class ProfileApi {

    private static ProfileApi instance = null;
    private static final String clientClassName = DefaultResponseParser.class.getName();
    protected ProfileApi() {
    }

    public static ProfileApi getInstance() {
        if (instance == null) {
            instance = new ProfileApi();
        }
        return instance;
    }

    /*
      GET entries list
     */
    public void requestProfiles(String country, String longAnswer1, String q, int from, int max, String sort, String order, ResponseListener responseListener) {
        String strUrl = ApiConfig.getInstance().getBaseUrl() + "campaigns/" + ApiConfig.getInstance().getCampaignId() + "/entries";
        strUrl += "?from=" + from + "&max=" + max;

        // Optional filters are added only when non-null and non-empty, so an empty string behaves
        // like null.
        if ( longAnswer1!=null && longAnswer1.length() >0 ){
            strUrl += "&longAnswer1=" + longAnswer1;
        }

        if ( q!=null && q.length() >0 ){
            strUrl += "&q=" + q;
        }

        // order counts only when sort is present: sort=votes with a null order gives
        // &sort=votes&order=asc, and an order without a sort is dropped.
        if ( sort!=null && sort.length() >0 ){
            strUrl += "&sort=" + sort;

            if ( order!=null && order.length() >0 ){
                strUrl += "&order=" + order;
            }
            else{
                strUrl += "&order=asc";
            }
        }

        // location, showMetaData=1, channel and key always close the query, after any optional
        // parameters.
        strUrl += "&location="+ country + "&showMetaData=1&channel="+ ApiConfig.getInstance().getChannel() + "&api_key="+ ApiConfig.getInstance().getApiKey();

        RequestManager.getInstance().execute(strUrl, responseListener, clientClassName, 69, false);
        ApiLogger.getInstance().log("ContestProfilesAPI", "profilesRequest()", "GET", String.format("URL: %s", strUrl));

    }

    /*
      GET singleEntry or user profile
     */
    public void requestEntryProfile(String entryId, String fbId, ResponseListener responseListener){
        String strUrl = ApiConfig.getInstance().getBaseUrl() + "campaigns/" + ApiConfig.getInstance().getCampaignId() + "/entries";
        // A null entryId targets the entries collection itself rather than a single entry.
        if (entryId!=null) {
            strUrl += "/" + entryId;
        }
        // In either branch exactly one parameter starts with ?, so fbId 5 and entryId 7 give a URL
        // ending in entries/7?FBID=5&channel=...&api_key=...
        if (fbId!=null) {
            strUrl += "?FBID=" + fbId;
            strUrl += "&channel="+ ApiConfig.getInstance().getChannel() + "&api_key="+ ApiConfig.getInstance().getApiKey();
        }
        else{
            strUrl += "?channel="+ ApiConfig.getInstance().getChannel() + "&api_key="+ ApiConfig.getInstance().getApiKey();
        }

        RequestManager.getInstance().execute(strUrl, responseListener, clientClassName, 70, false);
        ApiLogger.getInstance().log("ContestProfilesAPI", "profileRequest()", "GET", String.format("URL: %s", strUrl));
    }

    /*
     * POST
     */
    public void submitVote(String entryId, String postBody, ResponseListener responseListener){
        String strUrl = ApiConfig.getInstance().getBaseUrl() + "campaigns/" + ApiConfig.getInstance().getCampaignId() + "/entries";
        if (entryId!=null) {
            // The votes path and the query parameters are added only when entryId is non-null.
            strUrl += "/" + entryId + "/votes";
            strUrl += "?channel="+ ApiConfig.getInstance().getChannel() + "&api_key="+ ApiConfig.getInstance().getApiKey();
        }

        // The content type is always application/json, whatever postBody holds.
        RequestManager.getInstance().postAsync(strUrl, responseListener, clientClassName, 71, postBody, "application/json", false);
        ApiLogger.getInstance().log("ContestProfilesAPI", "profileRequest()", "POST", String.format("URL: %s PAYLOAD: %s", strUrl, postBody));
    }
}
