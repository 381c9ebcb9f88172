/*
 * Builds store-location URLs and dispatches them through RequestManager.execute. Each URL is
 * logged before the call, not after as in the other API classes. The list and search requests
 * share the integer 47, while the single-store request uses 46. All three add channel and api_key
 * from ApiConfig.
 */
package com.d.a.api;

import com.d.a.callback.ResponseListener;
import com.app.sdk.log.ApiLogger;
import com.d.a.request.DefaultResponseParser;
import com.d.a.request.RequestManager;
import com.app.sdk.core.ApiConfig;

public class StoresAPI {

    private static StoresAPI instance = null;
    private static final String tag = DefaultResponseParser.class.getName();

    protected StoresAPI() {
    }

    public static StoresAPI getInstance() {
        if (instance == null) {
            instance = new StoresAPI();
        }
        return instance;
    }

    public void requestStoreLocations(ResponseListener callback) {
        // Requests the list from offset 0 with summary results and titlecase set to country.
        String url = ApiConfig.getInstance().getAppPath() + "storelocations?titlecase=country&from=0" + "&summary=true&channel=" + ApiConfig.getInstance().getSessionToken()
                + "&api_key=" + ApiConfig.getInstance().getAppName();

        ApiLogger.getInstance().log("StoresAPI", "getStoresRequest()", "GET", String.format("URL: %s", url));
        RequestManager.getInstance().execute(url, callback, tag, 47, false);
    }

    public void searchStoreLocations(ResponseListener callback, String searchQuery) {
        // searchQuery goes into the URL exactly as given, with nothing encoded or checked.
        String url = ApiConfig.getInstance().getAppPath() + "storelocations?query=" + searchQuery + "&summary=true&channel=" + ApiConfig.getInstance().getSessionToken()
                + "&api_key=" + ApiConfig.getInstance().getAppName();

        ApiLogger.getInstance().log("StoresAPI", "getStoresRequest()", "GET", String.format("URL: %s", url));
        RequestManager.getInstance().execute(url, callback, tag, 47, false);
    }

    /**
     * store must already be a complete URL, since nothing is put in front of it.
     */
    public void requestStore(ResponseListener callback, String store) {
        String url = store + "?channel=" + ApiConfig.getInstance().getSessionToken()
                + "&api_key=" + ApiConfig.getInstance().getAppName();

        // The expand pair is added after channel and api_key, which is valid because the query
        // string is already open.
        url += "&expand=storeLocationMediaContents";

        ApiLogger.getInstance().log("StoresAPI", "getStoreRequest()", "GET", String.format("URL: %s", url));
        RequestManager.getInstance().execute(url, callback, tag, 46, false);
    }
}
