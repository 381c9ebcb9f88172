/*
 * Reads, creates, updates and removes wish lists under a customer resource path supplied by the
 * caller. Reading uses GET, creating uses POST, updating uses PUT and removing uses DELETE. Each
 * request goes through RequestManager with its own integer and the shared tag, followed by a log
 * line naming the HTTP method. The customer path is used unchanged as the URL base, with channel
 * and api_key from ApiConfig appended. Create and update send the payload labelled as JSON.
 */
package com.d.a.api;

import com.d.a.callback.ResponseListener;
import com.app.sdk.log.ApiLogger;
import com.d.a.request.DefaultResponseParser;
import com.d.a.request.RequestManager;
import com.app.sdk.core.ApiConfig;

public class WishListAPI {

    private static WishListAPI instance = null;
    private static final String tag = DefaultResponseParser.class.getName();

    protected WishListAPI() {
    }

    public static WishListAPI getInstance() {
        if (instance == null) {
            instance = new WishListAPI();
        }
        return instance;
    }


    /**
     * Fetches the customer's wish lists with products and simple product details expanded in one
     * GET.
     */
    public void requestWishList(ResponseListener callback, String customerPath) {
        String url = customerPath + "/wishlists?expand=products,simpleproductdetail"
                + "&channel=" + ApiConfig.getInstance().getSessionToken()
                + "&api_key=" + ApiConfig.getInstance().getAppName();

        RequestManager.getInstance().execute(url, callback, tag, 87, false);
        ApiLogger.getInstance().log("WishListAPI", "getWishListRequest()", "GET", String.format("URL: %s", url));
    }

    public void updateWishList(ResponseListener callback, String customerPath, String wishListId, String payload) {
        String url = customerPath + "/wishlists/" + wishListId + "?channel=" +
                ApiConfig.getInstance().getSessionToken() + "&api_key=" + ApiConfig.getInstance().getAppName();

        // Content type is set only when there is a body, so a null payload goes out with a null
        // content type too.
        String contentType = null;
        if (payload != null) {
            contentType = "application/json";
        }

        RequestManager.getInstance().putAsync(url, callback, tag, 86, payload, contentType, false);
        // Logs the full payload alongside the URL.
        ApiLogger.getInstance().log("WishListAPI", "updateWishListRequest()", "PUT", String.format("URL: %s PAYLOAD: %s", url, payload));
    }

    public void deleteWishList(ResponseListener callback, String customersPath, String wishListID) {

        String url = customersPath + "/wishlists/" + wishListID + "?channel=" + ApiConfig.getInstance().getSessionToken()
                + "&api_key=" + ApiConfig.getInstance().getAppName();
        // DELETE carries no body and no content type, so both are passed as null.
        RequestManager.getInstance().deleteAsync(url, callback, tag, 88, null, null, false);
        ApiLogger.getInstance().log("WishListAPI", "deleteWishListRequest()", "DELETE", String.format("URL: %s", url));
    }


    /**
     * Posts to the wishlists collection URL, with no list ID in the path.
     */
    public void createWishList(ResponseListener callback, String customersPath, String payload) {
        String url = customersPath + "/wishlists?channel=" + ApiConfig.getInstance().getSessionToken()
                + "&api_key=" + ApiConfig.getInstance().getAppName();

        String contentType = null;
        if (payload != null) {
            contentType = "application/json";
        }

        RequestManager.getInstance().postAsync(url, callback, tag, 89, payload, contentType, false);
        ApiLogger.getInstance().log("WishListAPI", "createWishListRequest()", "POST", String.format("URL: %s PAYLOAD: %s", url, payload));

    }
}
