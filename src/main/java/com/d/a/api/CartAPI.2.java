package com.d.a.api;

import com.d.a.callback.ResponseListener;
import com.retail.sdk.logging.ApiLogger;
import com.d.a.request.DefaultResponseParser;
import com.d.a.request.RequestManager;
import com.app.sdk.core.ApiConfig;
import com.app.core.model.payment.Basket;

import org.json.JSONObject;

/**
 * Builds cart payment requests. Every URL ends with the channel and api_key query parameters taken
 * from ApiConfig.
 */
public class CartAPI {

    private static CartAPI instance = null;
    private static final String tag = DefaultResponseParser.class.getName();

    protected CartAPI() {
    }

    public static CartAPI getInstance() {
        if (instance == null) {
            instance = new CartAPI();
        }
        return instance;
    }

    public void payWithPresentCard(String cartID, ResponseListener callback) {
        String url = ApiConfig.getInstance().getAppPath() + "carts";

        String cart = String.format("/%s/cardholderPresentPayments", cartID);
        url = url + cart;
        url = url + "?channel=" + ApiConfig.getInstance().getSessionToken()
                + "&api_key=" + ApiConfig.getInstance().getAppName();

        JSONObject payload = null;
        // Posts with no body or content type. payload is never assigned, so the log line shows
        // "PAYLOAD: null".
        RequestManager.getInstance().postAsync(url, callback, tag, 49, null, null, false);

        ApiLogger.getInstance().log("PaymentAPI", "paymentAddPresent()", "POST", String.format("URL: %s PAYLOAD: %s", url, payload));
    }

    public void hostedCashPayment(String cartID, ResponseListener callback) {
        try {
            String url = ApiConfig.getInstance().getAppPath() + "carts";
            JSONObject payload = new JSONObject();
            // The type field is the only difference between this request and hostedPaypalPayment.
            // Both post to the same hostedPayment endpoint.
            payload.put("type", "CARD");
            JSONObject terminals = new JSONObject();
            // The three terminal URLs are fixed literals, identical across the hosted and
            // stored-card payment methods.
            terminals.put("successURL", "http://ok");
            terminals.put("failureURL", "http://fail");
            terminals.put("timeoutURL", "http://timeout");
            payload.put("terminals", terminals);

            String cart = String.format("/%s/hostedPayment", cartID);
            url = url + cart;
            url = url + "?channel=" + ApiConfig.getInstance().getSessionToken()
                    + "&api_key=" + ApiConfig.getInstance().getAppName();

            // 49 is the value shared by all four cart payment posts. Status and wallet payments
            // use 52 and 79.
            RequestManager.getInstance().postAsync(url, callback, tag, 49, payload.toString(), "application/json", false);

            ApiLogger.getInstance().log("PaymentAPI", "paymentAddDataCash()", "POST", String.format("URL: %s PAYLOAD: %s", url, payload));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void hostedPaypalPayment(String cartID, ResponseListener callback) {
        try {
            String url = ApiConfig.getInstance().getAppPath() + "carts";
            JSONObject payload = new JSONObject();
            payload.put("type", "PAYPAL");
            JSONObject terminals = new JSONObject();
            terminals.put("successURL", "http://ok");
            terminals.put("failureURL", "http://fail");
            terminals.put("timeoutURL", "http://timeout");
            payload.put("terminals", terminals);

            String cart = String.format("/%s/hostedPayment", cartID);
            url = url + cart;
            url = url + "?channel=" + ApiConfig.getInstance().getSessionToken()
                    + "&api_key=" + ApiConfig.getInstance().getAppName();

            RequestManager.getInstance().postAsync(url, callback, tag, 49, payload.toString(), "application/json", false);

            ApiLogger.getInstance().log("PaymentAPI", "paymentAddPaypal()", "POST", String.format("URL: %s PAYLOAD: %s", url, payload));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void storedCardPayment(String cartID, String cardTokenID, ResponseListener callback) {
        try {
            String url = ApiConfig.getInstance().getAppPath() + "carts";
            JSONObject payload = new JSONObject();
            // Sends the saved card token in place of a payment type, to the
            // hostedSavedCardPayments endpoint.
            payload.put("cardTokenID", cardTokenID);
            JSONObject terminals = new JSONObject();
            terminals.put("successURL", "http://ok");
            terminals.put("failureURL", "http://fail");
            terminals.put("timeoutURL", "http://timeout");
            payload.put("terminals", terminals);

            String cart = String.format("/%s/hostedSavedCardPayments", cartID);
            url = url + cart;
            url = url + "?channel=" + ApiConfig.getInstance().getSessionToken()
                    + "&api_key=" + ApiConfig.getInstance().getAppName();

            RequestManager.getInstance().postAsync(url, callback, tag, 49, payload.toString(), "application/json", false);
            ApiLogger.getInstance().log("PaymentAPI", "paymentAddStoredCard()", "POST", String.format("URL: %s PAYLOAD: %s", url, payload));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Get the status of a payment
    public void getHostedPaymentStatus(JSONObject payload, String paymentUUID, ResponseListener callback) {
        // paymentUUID goes straight into the path, so a null value becomes the text "null" in the
        // URL.
        String url = ApiConfig.getInstance().getAppPath() + "payments/" + paymentUUID + "/hostedpaymentresult";
        // The body is optional. Without a payload the request carries neither a body nor a content
        // type.
        String contentType = (payload != null ? "application/json" : null);

        url = url + "?channel=" + ApiConfig.getInstance().getSessionToken()
                + "&api_key=" + ApiConfig.getInstance().getAppName();
        RequestManager.getInstance().postAsync(url, callback, tag, 52, payload != null ? payload.toString() : null, contentType, false);

        ApiLogger.getInstance().log("PaymentAPI", "paymentGetHostedStatus()", "POST", String.format("URL: %s PAYLOAD: %s", url, payload));
    }

    public void payWithAndroidPay2(ResponseListener callback, String payload) {
        // Takes the cart id from the shared Basket instead of a parameter, so the Basket must hold
        // the intended cart id before this call.
        String url = ApiConfig.getInstance().getAppPath() + "carts/" + Basket.getInstance().getCartId();
        url += "/androidPayPayments";
        url = url + "?channel=" + ApiConfig.getInstance().getSessionToken()
                + "&api_key=" + ApiConfig.getInstance().getAppName();
        // payload is already serialized text and is sent unchanged. The content type is set only
        // when a payload is present.
        String contentType = (payload != null ? "application/json" : null);

        RequestManager.getInstance().postAsync(url, callback, tag, 79, payload, contentType, false);
        ApiLogger.getInstance().log("CartAPI", "payWithAndroidPay()", "POST", String.format("URL: %s PAYLOAD: %s", url, payload));
    }
}
