/*
 * Builds catalogue request URLs and passes each to RequestManager.execute, then logs the URL. The
 * URLs cover product lists, single products, barcodes, spin sets, reviews, inspirations, and live
 * and trending searches. Each method passes a different integer, with the parser class name as
 * tag. Every URL ends with channel set to the ApiConfig session token and api_key set to the app
 * name. Live search depends on setLiveSearchUrl having stored a prefix in the static field first.
 * The other methods read only ApiConfig and their arguments.
 */
package com.d.a.api;

import com.d.a.callback.ResponseListener;
import com.app.sdk.log.ApiLogger;
import com.d.a.request.DefaultResponseParser;
import com.d.a.request.RequestManager;
import com.app.sdk.core.ApiConfig;

public class ProductAPI {

    private static ProductAPI instance = null;
    /**
     * Static, so one stored prefix is shared through the singleton; it stays null until
     * setLiveSearchUrl stores a value.
     */
    private static String liveSearchUrl;
    /**
     * Holds the DefaultResponseParser class name, which every execute call here passes as its tag
     * argument.
     */
    private static final String tag = DefaultResponseParser.class.getName();

    protected ProductAPI() {
    }

    public static ProductAPI getInstance() {
        if (instance == null) {
            instance = new ProductAPI();
        }
        return instance;
    }

    /**
     * Chooses between two URL shapes. A non-empty category gives
     * products/category/{category}?from=&max= followed by queryString. A null or empty category
     * gives products/search?{queryString}&from=&max=. For example, category "shoes" with from 0
     * and count 20 yields products/category/shoes?from=0&max=20, then the channel and api_key
     * pairs.
     */
    public void requestProducts(String category, String queryString, int scrollFrom, int scrollCount, ResponseListener callback) {
        String url = ApiConfig.getInstance().getAppPath() + "products/";
        // Null is turned into empty so the equals call below cannot throw, and a null category
        // takes the search branch.
        if (category == null) {
            category = "";
        }

        if (!category.equals("")) {
            url = url + "category/" + category + "?from=" + scrollFrom + "&max=" + scrollCount;

            // No separator is added here, so queryString lands directly after the max value and
            // must supply its own leading &.
            if (queryString != null) {
                url = url + queryString;
            }
        } else {
            // In search mode queryString is concatenated even when null, which Java renders as the
            // text null.
            url = url + "search?" + queryString + "&from=" + scrollFrom + "&max=" + scrollCount;
        }

        // Both branches already contain a ?, so this shared suffix starts with &.
        url += "&channel=" + ApiConfig.getInstance().getSessionToken()
                + "&api_key=" + ApiConfig.getInstance().getAppName();

        RequestManager.getInstance().execute(url, callback, tag, 3, false);

        ApiLogger.getInstance().log("ProductAPI", "productsRequest()", "GET", String.format("URL: %s", url));
    }

    public void requestProduct(String productID, ResponseListener callback) {
        String url = ApiConfig.getInstance().getAppPath() + "products/" + productID;
        // Asks for variations, information blocks and customisations in the same response.
        url = url + "?expand=variations,informationBlocks,customisations";
        url = url + "&channel=" + ApiConfig.getInstance().getSessionToken()
                + "&api_key=" + ApiConfig.getInstance().getAppName();

        RequestManager.getInstance().execute(url, callback, tag, 5, false);

        ApiLogger.getInstance().log("ProductAPI", "productRequest()", "GET", String.format("URL: %s", url));
    }

    public void requestProductByBarcode(String barcode, ResponseListener callback) {
        String url = ApiConfig.getInstance().getAppPath() + "barcodes/" + barcode;
        url = url + "?channel=" + ApiConfig.getInstance().getSessionToken()
                + "&api_key=" + ApiConfig.getInstance().getAppName();

        RequestManager.getInstance().execute(url, callback, tag, 45, false);

        ApiLogger.getInstance().log("ProductAPI", "productBarcodeRequest()", "GET", String.format("URL: %s", url));
    }

    public void requestSpinSet(String productID, ResponseListener callback) {
        String url = ApiConfig.getInstance().getAppPath() + "products/" + productID + "/imageSpinSet" + "?channel=" + ApiConfig.getInstance().getSessionToken()
                + "&api_key=" + ApiConfig.getInstance().getAppName();

        RequestManager.getInstance().execute(url, callback, tag, 41, false);

        ApiLogger.getInstance().log("ProductAPI", "productSpinSetRequest()", "GET", String.format("URL: %s", url));
    }

    public void requestReviews(String productID, ResponseListener callback) {
        String url = ApiConfig.getInstance().getAppPath() + "products/" + productID + "/reviews" + "?channel=" + ApiConfig.getInstance().getSessionToken()
                + "&api_key=" + ApiConfig.getInstance().getAppName();

        RequestManager.getInstance().execute(url, callback, tag, 42, false);

        ApiLogger.getInstance().log("ProductAPI", "productReviewsRequest()", "GET", String.format("URL: %s", url));
    }

    public void requestInspiration(String inspirationID, ResponseListener callback) {
        String url = ApiConfig.getInstance().getAppPath() + "inspirations/" + inspirationID
                + "?expand=taggedImage,products" + "&channel=" + ApiConfig.getInstance().getSessionToken()
                + "&api_key=" + ApiConfig.getInstance().getAppName();

        RequestManager.getInstance().execute(url, callback, tag, 43, false);

        ApiLogger.getInstance().log("ProductAPI", "inspirationRequest()", "GET", String.format("URL: %s", url));
    }

    public void requestInspirationCollection(String inspirationCollectionID, ResponseListener callback) {
        String url = ApiConfig.getInstance().getAppPath() + "inspirationcollections/" + inspirationCollectionID
                + "?expand=inspirations,taggedImage,products"
                + "&channel=" + ApiConfig.getInstance().getSessionToken()
                + "&api_key=" + ApiConfig.getInstance().getAppName();

        RequestManager.getInstance().execute(url, callback, tag, 44, false);

        ApiLogger.getInstance().log("ProductAPI", "inspirationCollectionRequest()", "GET", String.format("URL: %s", url));
    }

    // Keeps the part of the URL template that comes before the "{term}" placeholder
    public void setLiveSearchUrl(String liveSearchUrl) {
        // Clearing first means an empty or literal "null" template leaves the prefix null, instead
        // of keeping an earlier value.
        this.liveSearchUrl = null;
        // A null argument throws NullPointerException at the first equals call.
        if (!liveSearchUrl.equals("") && !liveSearchUrl.equals("null")) {
            // Keeps the prefix before the placeholder, so "a?q={term}" becomes "a?q=". If {term}
            // is absent, indexOf gives -1 and substring throws StringIndexOutOfBoundsException.
            this.liveSearchUrl = liveSearchUrl.substring(0, liveSearchUrl.indexOf("{term}"));
        }
    }

    public void requestLiveSearch(String query, ResponseListener callback) {
        // The query takes the place of {term}, and any text that followed the placeholder is
        // dropped. An unset prefix shows up as the text null at the start.
        String url = liveSearchUrl + query;
        // Starts with &, so the stored prefix is expected to already contain the ?.
        url += "&channel=" + ApiConfig.getInstance().getSessionToken()
                + "&api_key=" + ApiConfig.getInstance().getAppName();

        RequestManager.getInstance().execute(url, callback, tag, 80, false);

        ApiLogger.getInstance().log("ProductAPI", "liveSearchRequest()", "GET", String.format("URL: %s", url));
    }

    public void requestTrendingSearches(ResponseListener callback) {
        String url = ApiConfig.getInstance().getAppPath() + "trendingsearches";
        url += "?channel=" + ApiConfig.getInstance().getSessionToken()
                + "&api_key=" + ApiConfig.getInstance().getAppName();

        RequestManager.getInstance().execute(url, callback, tag, 81, false);

        ApiLogger.getInstance().log("ProductAPI", "liveSearchRequest()", "GET", String.format("URL: %s", url));
    }
}
