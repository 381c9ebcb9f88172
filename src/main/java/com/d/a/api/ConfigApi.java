/*
 * Builds two configuration GET URLs, one for an update check and one for the app configuration
 * document. Each carries the session token as channel and the app name as api_key, and each is
 * handed to RequestManager with code 57 or 58 and then logged.
 */
package com.d.a.api;

import com.app.sdk.core.ApiConfig;
import com.d.a.callback.ResponseListener;
import com.app.sdk.log.ApiLogger;
import com.d.a.request.DefaultResponseParser;
import com.d.a.request.RequestManager;

public class ConfigApi {
    /**
     * Created on the first getInstance call and shared after that.
     */
    private static ConfigApi instance = null;
    private static final String tag = DefaultResponseParser.class.getName();

    protected ConfigApi() {
    }

    public static ConfigApi getInstance() {
        if (instance == null) {
            instance = new ConfigApi();
        }
        return instance;
    }

    public void getLatestVersion2(ResponseListener listener, String version) {
        // version is appended without URL encoding, so it needs to consist of URL-safe characters.
        String url = ApiConfig.getInstance().getAppPath() + "updates?version=" + version + "&channel=" + ApiConfig.getInstance().getSessionToken() + "&api_key=" + ApiConfig.getInstance().getAppName();
        RequestManager.getInstance().execute(url, listener, tag, 57, false);
        ApiLogger.getInstance().log("ConfigAPI", "getLatestVersion()", "GET", String.format("URL: %s", url));
    }

    public void getAppConfig2(ResponseListener listener) {
        // The configuration name AppConfig is fixed in the path.
        String url = ApiConfig.getInstance().getAppPath() + "deviceConfigurations/AppConfig?channel=" + ApiConfig.getInstance().getSessionToken() + "&api_key=" + ApiConfig.getInstance().getAppName();
        RequestManager.getInstance().execute(url, listener, tag, 58, false);
        ApiLogger.getInstance().log("RequestConfig", "getAppConfig()", "GET", String.format("URL: %s", url));
    }
}
