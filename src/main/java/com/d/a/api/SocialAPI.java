/*
 * Builds campaign and story URLs from ApiConfig.getBaseUrl, sends them through
 * RequestManager.execute and logs them. Unlike the other API classes here, these URLs carry no
 * channel parameter. Their path segments and api_key come from other ApiConfig values. Stories use
 * the client secret, device ID and user agent. My-stories and the campaign app use the language,
 * region and SDK version.
 */
package com.d.a.api;

import com.d.a.callback.ResponseListener;
import com.app.sdk.log.ApiLogger;
import com.d.a.request.DefaultResponseParser;
import com.d.a.request.RequestManager;
import com.app.sdk.core.ApiConfig;

public class SocialAPI  {

    private static SocialAPI instance = null;
    private static final String tag = DefaultResponseParser.class.getName();

    protected SocialAPI() {
    }

    public static SocialAPI getInstance() {
        if (instance == null) {
            instance = new SocialAPI();
        }
        return instance;
    }

    /**
     * from and max go into the query unchecked, so from 0 and max 10 give ?from=0&max=10.
     */
    public void requestStories(ResponseListener callback, int from, int max) {
        String url = ApiConfig.getInstance().getBaseUrl() + "campaigns/" + ApiConfig.getInstance().getClientSecret() +
                "/stories/" + ApiConfig.getInstance().getDeviceId() + "?from=" + from + "&max=" + max;

        url += "&api_key=" + ApiConfig.getInstance().getUserAgent();

        RequestManager.getInstance().execute(url, callback, tag, 75, false);

        ApiLogger.getInstance().log("SocialAPI", "getStories()", "GET", String.format("URL: %s", url));
    }

    public void requestMyStories(ResponseListener callback, int from, int max) {
        String url = ApiConfig.getInstance().getBaseUrl() + "campaigns/" + ApiConfig.getInstance().getLanguage() +
                "/stories/" + ApiConfig.getInstance().getRegion() + "?from=" + from + "&max=" + max;

        url += "&api_key=" + ApiConfig.getInstance().getSdkVersion();

        RequestManager.getInstance().execute(url, callback, tag, 76, false);

        ApiLogger.getInstance().log("SocialAPI", "getMyStyles()", "GET", String.format("URL: %s", url));
    }

    /**
     * With no paging parameters before it, api_key has to open the query string with ?.
     */
    public void requestCampaignApp(ResponseListener callback) {
        String url = ApiConfig.getInstance().getBaseUrl() + "campaigns/" + ApiConfig.getInstance().getLanguage() +
                "/app";

        url += "?api_key=" + ApiConfig.getInstance().getSdkVersion();

        RequestManager.getInstance().execute(url, callback, tag, 77, false);

        ApiLogger.getInstance().log("SocialAPI", "getMyStyles()", "GET", String.format("URL: %s", url));
    }
}
