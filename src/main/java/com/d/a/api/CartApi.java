/*
 * Builds cart, delivery, cart-transfer and payment URLs against the configured app path, hands
 * each one to the shared RequestManager, and then logs it through ApiLogger. Every URL carries the
 * ApiConfig session token as the channel parameter and the app name as api_key. The cart id comes
 * either from the Basket singleton or from the caller. Reads go through execute, and writes go
 * through postAsync or putAsync with a JSON body. Each call passes a fixed integer request code,
 * which a listener can later compare against response.code.
 */
package com.d.a.api;

import com.app.sdk.core.ApiConfig;
import com.d.a.callback.ResponseListener;
import com.app.core.model.payment.Basket;
import com.app.sdk.log.ApiLogger;
import com.d.a.request.DefaultResponseParser;
import com.d.a.request.RequestManager;

import org.json.JSONObject;

import java.net.URLEncoder;

public class CartApi {
	/**
	 * Created on the first getInstance call and reused after that; the protected constructor also
	 * lets subclasses create instances.
	 */
	private static CartApi instance = null;
	/**
	 * Every request from this class passes the DefaultResponseParser class name as its tag.
	 */
	private static final String tag = DefaultResponseParser.class.getName();

	protected CartApi() {
	}

	public static CartApi getInstance() {
		if (instance == null) {
			instance = new CartApi();
		}
		return instance;
	}

	/**
	 * Reads the Basket cart, or the bare carts collection when Basket has no cart id. Example: app
	 * path P, cart id c1, token T and app name N give P + "carts/c1?channel=T&api_key=N", sent
	 * with request code 6.
	 */
	public void getCart(ResponseListener listener) {
		String cartId = Basket.getInstance().getCartId();
		String url = ApiConfig.getInstance().getAppPath() + "carts";

		if (cartId != null) {
			// Add cart id
			url += "/" + cartId;
		}

		String queryString = "channel=" + ApiConfig.getInstance().getSessionToken() + "&api_key=" + ApiConfig.getInstance().getAppName();
		url += "?" + queryString;

		RequestManager.getInstance().execute(url, listener, tag, 6, false);
        ApiLogger.getInstance().log("CartAPI", "cartGet()", "GET", String.format("URL: %s", url));
    }

	/**
	 * Posts the payload to the same URL shape as getCart, with code 8. With no cart id, the post
	 * goes to the bare carts collection. A null payload is sent with no content type instead of
	 * application/json.
	 */
	public void addToCart(String payload, ResponseListener listener) {
		String cartId = Basket.getInstance().getCartId();
		String url = ApiConfig.getInstance().getAppPath() + "carts";
		String queryString = null;
		String contentType = null;

		if (cartId != null) {
			url += "/" + cartId;
		}

		queryString = "channel=" + ApiConfig.getInstance().getSessionToken() + "&api_key=" + ApiConfig.getInstance().getAppName();
		url += "?" + queryString;

		if (payload != null) {
			contentType = "application/json";
		}

		RequestManager.getInstance().postAsync(url, listener, tag, 8, payload, contentType, false);
        ApiLogger.getInstance().log("CartAPI", "cartAdd()", "POST", String.format("URL: %s PAYLOAD: %s", url, payload));
    }

	/**
	 * Same URL and content-type rule as addToCart, but sent as a PUT with code 10.
	 */
	public void updateCart(String payload, ResponseListener listener) {
		String cartId = Basket.getInstance().getCartId();
		String url = ApiConfig.getInstance().getAppPath() + "carts";
		String queryString = null;
		String contentType = null;

		if (cartId != null) {
			url += "/" + cartId;
		}

		queryString = "channel=" + ApiConfig.getInstance().getSessionToken() + "&api_key=" + ApiConfig.getInstance().getAppName();
		url += "?" + queryString;

		if (payload != null) {
			contentType = "application/json";
		}

		RequestManager.getInstance().putAsync(url, listener, tag, 10, payload, contentType, false);
        ApiLogger.getInstance().log("CartAPI", "cartUpdate()", "PUT", String.format("URL: %s PAYLOAD: %s", url, payload));
    }

	/**
	 * deliverylocale opens the query string, so channel and api_key are joined with & rather than
	 * ?. deliverylocale itself is appended as given, without encoding.
	 */
	public void getDeliveryMethods(ResponseListener listener, String deliverylocale, String addressQuery) {
	    String cartId = Basket.getInstance().getCartId();
		String url = ApiConfig.getInstance().getAppPath() + "carts";
		if (cartId != null) {
			url += "/" + cartId;
		}
		url += "/deliveryOptionsForProposedAddress" + "?deliverylocale=" + deliverylocale;
		if (addressQuery != null) {
			// Whitespace is removed before encoding, so none reaches the URL, not even as the '+'
			// that URLEncoder would produce. Example: "AB1 2CD" becomes "AB12CD". If encoding
			// throws, the stripped but unencoded text is used.
			addressQuery = addressQuery.replaceAll("\\s", "");
			try {
				addressQuery = URLEncoder.encode(addressQuery, "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
			url += "&q=" + addressQuery;
		}
		// contract=stores is added whether or not an address query was given.
		url += "&contract=stores";

		String queryString = "channel=" + ApiConfig.getInstance().getSessionToken() + "&api_key=" + ApiConfig.getInstance().getAppName();
		url += "&" + queryString;

		RequestManager.getInstance().execute(url, listener, tag, 72, false);
        ApiLogger.getInstance().log("CartAPI", "cartGetDeliveryMethods()", "GET", String.format("URL: %s", url));
    }

	/**
	 * PUTs customer details onto the Basket cart with code 48, using the same URL and content-type
	 * rules as updateCart.
	 */
	public void setCustomer(String payload, ResponseListener listener) {
		String cartId = Basket.getInstance().getCartId();
		String url = ApiConfig.getInstance().getAppPath() + "carts";
		String queryString = null;
		String contentType = null;

		if (cartId != null) {
			url += "/" + cartId;
		}

		queryString = "channel=" + ApiConfig.getInstance().getSessionToken() + "&api_key=" + ApiConfig.getInstance().getAppName();
		url += "?" + queryString;

		if (payload != null) {
			contentType = "application/json";
		}

		RequestManager.getInstance().putAsync(url, listener, tag, 48, payload, contentType, false);
        ApiLogger.getInstance().log("CartAPI", "cartSetCustomer()", "PUT", String.format("URL: %s PAYLOAD: %s", url, payload));
    }

	/**
	 * Unlike updateCart, takes the cart id from the caller instead of Basket; a null id targets
	 * the bare carts collection. Sent as a PUT with code 11.
	 */
	public void updateCartProduct(String payload, String cartId, ResponseListener listener) {
		String url = ApiConfig.getInstance().getAppPath() + "carts";
		String queryString = null;
		String contentType = null;

		if (cartId != null) {
			url += "/" + cartId;
		}

		queryString = "channel=" + ApiConfig.getInstance().getSessionToken() + "&api_key=" + ApiConfig.getInstance().getAppName();
		url += "?" + queryString;

		if (payload != null) {
			contentType = "application/json";
		}

		RequestManager.getInstance().putAsync(url, listener, tag, 11, payload, contentType, false);
        ApiLogger.getInstance().log("CartAPI", "cartUpdateProduct()", "PUT", String.format("URL: %s PAYLOAD: %s", url, payload));
    }

	/**
	 * Takes the cart id from the caller, as updateCartProduct does, and sends a PUT with code 12.
	 */
	public void updateDelivery(String payload, String cartId, ResponseListener listener) {
		String url = ApiConfig.getInstance().getAppPath() + "carts";
		String queryString = null;
		String contentType = null;

		if (cartId != null) {
			url += "/" + cartId;
		}

		queryString = "channel=" + ApiConfig.getInstance().getSessionToken() + "&api_key=" + ApiConfig.getInstance().getAppName();
		url += "?" + queryString;

		if (payload != null) {
			contentType = "application/json";
		}

		RequestManager.getInstance().putAsync(url, listener, tag, 12, payload, contentType, false);
        ApiLogger.getInstance().log("CartAPI", "cartUpdateDelivery()", "PUT", String.format("URL: %s PAYLOAD: %s", url, payload));
    }

	/**
	 * Same caller-supplied cart id handling as updateDelivery, with code 13.
	 */
	public void updateStoreDelivery(String payload, String cartId, ResponseListener listener) {
		String url = ApiConfig.getInstance().getAppPath() + "carts";
		String queryString = null;
		String contentType = null;

		if (cartId != null) {
			url += "/" + cartId;
		}

		queryString = "channel=" + ApiConfig.getInstance().getSessionToken() + "&api_key=" + ApiConfig.getInstance().getAppName();
		url += "?" + queryString;

		if (payload != null) {
			contentType = "application/json";
		}

		RequestManager.getInstance().putAsync(url, listener, tag, 13, payload, contentType, false);
        ApiLogger.getInstance().log("CartAPI", "cartUpdateStoreDelivery()", "PUT", String.format("URL: %s PAYLOAD: %s", url, payload));
    }

	/**
	 * If encoding throws, the raw query is used. Because the path already holds ?query=, channel
	 * and api_key follow with &. Sent with code 14.
	 */
	public void lookupStoreDeliveryPostcode(String query, ResponseListener listener) {
		try {
			query = URLEncoder.encode(query, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}

		String cartId = Basket.getInstance().getCartId();
		String url = ApiConfig.getInstance().getAppPath() + "carts/" + cartId + "/delivery/storelocations?query=" + query;
		String queryString = "channel=" + ApiConfig.getInstance().getSessionToken() + "&api_key=" + ApiConfig.getInstance().getAppName();
		url += "&" + queryString;

		RequestManager.getInstance().execute(url, listener, tag, 14, false);
        ApiLogger.getInstance().log("CartAPI", "cartStoreDeliveryPostcodeLookup()", "GET", String.format("URL: %s", url));
    }

	/**
	 * The code string is sent verbatim as the body, with the content type always application/json,
	 * so the caller passes a ready JSON document. Sent as a PUT with code 15.
	 */
	public void applyDiscount(String code, String cartId, ResponseListener listener) {
		String url = ApiConfig.getInstance().getAppPath() + "carts";
		String queryString = null;
		String contentType = null;

		if (cartId != null) {
			url += "/" + cartId;
		}

		queryString = "channel=" + ApiConfig.getInstance().getSessionToken() + "&api_key=" + ApiConfig.getInstance().getAppName();
		url += "?" + queryString;

		contentType = "application/json";
		String payload = code;

		RequestManager.getInstance().putAsync(url, listener, tag, 15, payload, contentType, false);
        ApiLogger.getInstance().log("CartAPI", "cartDiscount()", "PUT", String.format("URL: %s PAYLOAD: %s", url, payload));
    }

	/**
	 * PUTs to cartTransfers/<sessionToken> with code 74. The body marks the transfer Complete and
	 * requests a channel transition to the current ApiConfig session token, which need not match
	 * the sessionToken parameter used in the path.
	 */
	public void completeCartTransfer(String sessionToken, ResponseListener listener) {
		String url = ApiConfig.getInstance().getAppPath() + "cartTransfers";
		String queryString = null;
		String contentType = null;
        String payload = "{\"status\":\"Complete\", \"channelTransition\": {\n" +
                "\"required\": true,\n" +
                "\"channel\":\"" + ApiConfig.getInstance().getSessionToken() +"\"\n" +
                "}}";
		if (sessionToken != null) {
			url += "/" + sessionToken;
		}

		queryString = "channel=" + ApiConfig.getInstance().getSessionToken() + "&api_key=" + ApiConfig.getInstance().getAppName();
		url += "?" + queryString;

		contentType = "application/json";

		RequestManager.getInstance().putAsync(url, listener, tag, 74, payload, contentType, false);
        ApiLogger.getInstance().log("CartAPI", "cartUpdateStoreDelivery()", "PUT", String.format("URL: %s PAYLOAD: %s", url, payload));
    }

	/**
	 * Same URL and code 74 as completeCartTransfer, but the body carries a Cancelled status. No
	 * listener is handed to RequestManager, so nothing in the caller observes the outcome.
	 */
	public void cancelCartTransfer(String sessionToken) {
        String url = ApiConfig.getInstance().getAppPath() + "cartTransfers";
        String queryString = null;
        String contentType = null;
        String payload = "{\"status\":\"Cancelled\"}";
        if (sessionToken != null) {
            url += "/" + sessionToken;
        }

        queryString = "channel=" + ApiConfig.getInstance().getSessionToken() + "&api_key=" + ApiConfig.getInstance().getAppName();
        url += "?" + queryString;

        contentType = "application/json";

        RequestManager.getInstance().putAsync(url, null, tag, 74, payload, contentType, false);
        ApiLogger.getInstance().log("CartAPI", "cartUpdateStoreDelivery()", "PUT", String.format("URL: %s PAYLOAD: %s", url, payload));
    }

	/**
	 * The session token appears twice: once as the last path segment and once as the channel
	 * parameter. Sent with code 78.
	 */
	public void getPaymentMethods(ResponseListener listener) {
		String url = ApiConfig.getInstance().getAppPath() + "paymentmethods/" + ApiConfig.getInstance().getSessionToken();
		String queryString = "channel=" + ApiConfig.getInstance().getSessionToken() + "&api_key=" + ApiConfig.getInstance().getAppName();
		url += "?" + queryString;
		RequestManager.getInstance().execute(url, listener, tag, 78, false);
        ApiLogger.getInstance().log("CartAPI", "getAvailablePaymentMethods()", "GET", String.format("URL: %s", url));
    }

	/**
	 * Not tied to any cart; only channel and api_key are sent, with code 84.
	 */
	public void getDeliveryCountries(ResponseListener listener) {
		String url = ApiConfig.getInstance().getAppPath() + "deliverycountries";
		String queryString = "channel=" + ApiConfig.getInstance().getSessionToken() + "&api_key=" + ApiConfig.getInstance().getAppName();
		url += "?" + queryString;
		RequestManager.getInstance().execute(url, listener, tag, 84, false);
        ApiLogger.getInstance().log("CartAPI", "getAvailableDeliveryCountries()", "GET", String.format("URL: %s", url));
    }

    /**
     * Posts to carts/<cartID>/cardholderPresentPayments with code 49, sending no body and no
     * content type. payload stays null, so the log records PAYLOAD: null.
     */
    public void payWithPresentCard(String cartID, ResponseListener callback) {
        String url = ApiConfig.getInstance().getAppPath() + "carts";

        String cart = String.format("/%s/cardholderPresentPayments", cartID);
        url = url + cart;
        url = url + "?channel=" + ApiConfig.getInstance().getSessionToken()
                + "&api_key=" + ApiConfig.getInstance().getAppName();

        JSONObject payload = null;
        RequestManager.getInstance().postAsync(url, callback, tag, 49, null, null, false);

        ApiLogger.getInstance().log("PaymentAPI", "paymentAddPresent()", "POST", String.format("URL: %s PAYLOAD: %s", url, payload));
    }

    /**
     * Example: cart c1 gives a POST to carts/c1/hostedPayment whose body holds type CARD plus the
     * terminals object.
     */
    public void hostedCashPayment(String cartID, ResponseListener callback) {
        postHostedPayment(cartID, "hostedPayment", "type", "CARD", "paymentAddDataCash()", callback);
    }

    /**
     * Same endpoint and body shape as hostedCashPayment, but with type PAYPAL.
     */
    public void hostedPaypalPayment(String cartID, ResponseListener callback) {
        postHostedPayment(cartID, "hostedPayment", "type", "PAYPAL", "paymentAddPaypal()", callback);
    }

    public void storedCardPayment(String cartID, String cardTokenID, ResponseListener callback) {
        // Sends the saved card token in place of a payment type.
        postHostedPayment(cartID, "hostedSavedCardPayments", "cardTokenID", cardTokenID, "paymentAddStoredCard()", callback);
    }

    /**
     * Posts a hosted payment to carts/<cartID>/<endpoint>: one field naming the payment, then the
     * fixed terminal URLs that the payment page ends on. 49 is the value shared by all four cart
     * payment posts. Status and wallet payments use 52 and 79.
     */
    private void postHostedPayment(String cartID, String endpoint, String field, String value, String logName, ResponseListener callback) {
        // Any exception thrown while building the JSON or starting the request is printed and
        // swallowed. If the JSON step fails, nothing is sent and the callback is never called.
        try {
            JSONObject payload = new JSONObject();
            payload.put(field, value);
            JSONObject terminals = new JSONObject();
            terminals.put("successURL", "http://ok");
            terminals.put("failureURL", "http://fail");
            terminals.put("timeoutURL", "http://timeout");
            payload.put("terminals", terminals);

            // cartID is formatted in as given; endpoint selects either hostedPayment or
            // hostedSavedCardPayments.
            String url = ApiConfig.getInstance().getAppPath() + "carts" + String.format("/%s/%s", cartID, endpoint);
            url = url + "?channel=" + ApiConfig.getInstance().getSessionToken()
                    + "&api_key=" + ApiConfig.getInstance().getAppName();

            RequestManager.getInstance().postAsync(url, callback, tag, 49, payload.toString(), "application/json", false);
            ApiLogger.getInstance().log("PaymentAPI", logName, "POST", String.format("URL: %s PAYLOAD: %s", url, payload));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Get the status of a payment
    public void getHostedPaymentStatus(JSONObject payload, String paymentUUID, ResponseListener callback) {
        // Posts to payments/<paymentUUID>/hostedpaymentresult with code 52. The payload is
        // optional: when it is null, neither a body nor a content type is sent.
        String url = ApiConfig.getInstance().getAppPath() + "payments/" + paymentUUID + "/hostedpaymentresult";
        String contentType = (payload != null ? "application/json" : null);

        url = url + "?channel=" + ApiConfig.getInstance().getSessionToken()
                + "&api_key=" + ApiConfig.getInstance().getAppName();
        RequestManager.getInstance().postAsync(url, callback, tag, 52, payload != null ? payload.toString() : null, contentType, false);

        ApiLogger.getInstance().log("PaymentAPI", "paymentGetHostedStatus()", "POST", String.format("URL: %s PAYLOAD: %s", url, payload));
    }

    public void payWithAndroidPay2(ResponseListener callback, String payload) {
        // The cart id is read from Basket at call time. The caller's payload is posted with code
        // 79, and the JSON content type is set only when the payload is non-null.
        String url = ApiConfig.getInstance().getAppPath() + "carts/" + Basket.getInstance().getCartId();
        url += "/androidPayPayments";
        url = url + "?channel=" + ApiConfig.getInstance().getSessionToken()
                + "&api_key=" + ApiConfig.getInstance().getAppName();
        String contentType = (payload != null ? "application/json" : null);

        RequestManager.getInstance().postAsync(url, callback, tag, 79, payload, contentType, false);
        ApiLogger.getInstance().log("CartAPI", "payWithAndroidPay()", "POST", String.format("URL: %s PAYLOAD: %s", url, payload));
    }
}
