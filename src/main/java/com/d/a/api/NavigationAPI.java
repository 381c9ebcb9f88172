/*
 * Builds the URL for a navigation request, hands it to the shared RequestManager, then logs it. A
 * non-null model selects the navigationpages endpoint with banner sets expanded. A null model
 * falls back to the plain nav endpoint. Both forms carry the ApiConfig session token as channel
 * and the app name as api_key, read at call time.
 */
package com.d.a.api;

import com.d.a.callback.ResponseListener;
import com.app.sdk.log.ApiLogger;
import com.d.a.request.DefaultResponseParser;
import com.d.a.request.RequestManager;
import com.app.sdk.core.ApiConfig;

public class NavigationAPI {

    private static NavigationAPI instance = null;
    private static final String tag = DefaultResponseParser.class.getName();

    protected NavigationAPI() {
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static NavigationAPI getInstance() {
        if (instance == null) {
            instance = new NavigationAPI();
        }
        return instance;
    }

    public void loadNavigation(ResponseListener callback, String model) {
        String url = null;
        if (model != null) {
            url = ApiConfig.getInstance().getAppPath() + "navigationpages/"
                    + model
                    + "?expand=bannersets"
                    + "&channel=" + ApiConfig.getInstance().getSessionToken()
                    + "&api_key=" + ApiConfig.getInstance().getAppName();
        }else{
            url = ApiConfig.getInstance().getAppPath() + "nav?channel=" + ApiConfig.getInstance().getSessionToken()
                    + "&api_key=" + ApiConfig.getInstance().getAppName();
        }

        RequestManager.getInstance().execute(url, callback, tag, 2, false);

        ApiLogger.getInstance().log("ProductAPI", "navigationRequest()", "GET", String.format("URL: %s", url));
    }
}
