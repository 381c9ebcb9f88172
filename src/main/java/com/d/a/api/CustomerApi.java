/*
 * Issues customer account requests: login, registration, profile update, newsletter signup,
 * password reset, postcode and predictive address lookups, and stored-card listing and deletion.
 * Each method appends the session token as channel and the app name as api_key, passes a fixed
 * request code to RequestManager, and logs the URL through ApiLogger. Most URLs start from the
 * ApiConfig app path. The customer-specific ones instead use a customer id as the whole URL base,
 * either passed in or read from the CustomerAccount singleton. Posts and puts set the JSON content
 * type only when a payload is present.
 */
package com.d.a.api;

import com.app.sdk.core.ApiConfig;
import com.d.a.callback.ResponseListener;
import com.app.sdk.model.customer.CustomerAccount;
import com.app.sdk.log.ApiLogger;
import com.d.a.request.DefaultResponseParser;
import com.d.a.request.RequestManager;

import java.net.URLEncoder;

public class CustomerApi {
	/**
	 * Created on the first getInstance call and shared after that.
	 */
	private static CustomerApi instance = null;
	private static final String tag = DefaultResponseParser.class.getName();

	protected CustomerApi() {
	}

	public static CustomerApi getInstance() {
		if (instance == null) {
			instance = new CustomerApi();
		}
		return instance;
	}

	/**
	 * customerId is the whole URL base, with no app path in front, so it must already be a
	 * complete resource address. Sent as a GET with code 24.
	 */
	public void loginWithCustomerId(ResponseListener listener, String customerId) {
		String url = customerId + "?channel=" + ApiConfig.getInstance().getSessionToken() + "&api_key=" + ApiConfig.getInstance().getAppName();
		RequestManager.getInstance().execute(url, listener, tag, 24, false);
        ApiLogger.getInstance().log("CustomerAPI",  "customerLoginWithCustID()", "GET", String.format("URL: %s", url));
    }

	/**
	 * POSTs the credentials payload to customers/login with code 26. The log line records only the
	 * URL, so the payload never reaches ApiLogger.
	 */
	public void loginWithUsernameAndPassword(ResponseListener listener, String payload) {
		String url = ApiConfig.getInstance().getAppPath() + "customers/login";
		String queryString = "channel=" + ApiConfig.getInstance().getSessionToken() + "&api_key=" + ApiConfig.getInstance().getAppName();
        url += "?" + queryString;

        String contentType = null;
		if (payload != null) {
			contentType = "application/json";
		}

		RequestManager.getInstance().postAsync(url, listener, tag, 26, payload, contentType, false);
        ApiLogger.getInstance().log("CustomerAPI", "customerLoginWithUsernameAndPassword()", "POST", String.format("URL: %s", url));
    }

	/**
	 * Registers a customer by posting the payload to customers with code 18.
	 */
	public void addCustomer(ResponseListener listener, String payload) {
		String url = ApiConfig.getInstance().getAppPath() + "customers";
		String queryString = "channel=" + ApiConfig.getInstance().getSessionToken() + "&api_key=" + ApiConfig.getInstance().getAppName();
        url += "?" + queryString;

        String contentType = null;
		if (payload != null) {
			contentType = "application/json";
		}
		RequestManager.getInstance().postAsync(url, listener, tag, 18, payload, contentType, false);
        ApiLogger.getInstance().log("CustomerAPI", "customerAdd()", "POST", String.format("URL: %s PAYLOAD: %s", url, payload));
    }

	/**
	 * As in loginWithCustomerId, customerId is the full URL base. Sent as a PUT with code 21.
	 */
	public void updateCustomer(ResponseListener listener, String payload, String customerId) {
		String url = customerId;
		String queryString = "channel=" + ApiConfig.getInstance().getSessionToken() + "&api_key=" + ApiConfig.getInstance().getAppName();
        url += "?" + queryString;

        String contentType = null;
		if (payload != null) {
			contentType = "application/json";
		}
		RequestManager.getInstance().putAsync(url, listener, tag, 21, payload, contentType, false);
        ApiLogger.getInstance().log("CustomerAPI", "customerUpdate()", "PUT", String.format("URL: %s PAYLOAD: %s", url, payload));
    }

	/**
	 * Both inputs are URL encoded first. If an encode throws, it is printed and the values are
	 * used as they stood. The building pair is added only for a non-empty house name. Example:
	 * query "AB1 2CD" with houseName "" gives
	 * addresses/lookup?postcode=AB1+2CD&channel=T&api_key=N, sent with code 23.
	 */
	public void lookupPostcode(ResponseListener listener, String query, String houseName) {
		try {
			query = URLEncoder.encode(query, "UTF-8");
			houseName = URLEncoder.encode(houseName, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}

		String url = ApiConfig.getInstance().getAppPath() + "addresses/lookup?";
		url += "postcode=" + query;
		if (houseName.length() > 0) {
			url += "&building=" + houseName;
		}
		String queryString = "channel=" + ApiConfig.getInstance().getSessionToken() + "&api_key=" + ApiConfig.getInstance().getAppName();
		url += "&" + queryString;

		RequestManager.getInstance().execute(url, listener, tag, 23, false);
        ApiLogger.getInstance().log("CustomerAPI", "postcodeLookup()", "GET", String.format("URL: %s", url));
    }

	/**
	 * Posts the signup payload to customers/newsletter with code 28.
	 */
	public void signUpNewsletter(ResponseListener listener, String payload) {
		String url = ApiConfig.getInstance().getAppPath() + "customers/newsletter";
		String queryString = "channel=" + ApiConfig.getInstance().getSessionToken() + "&api_key=" + ApiConfig.getInstance().getAppName();
        url += "?" + queryString;

        String contentType = null;
		if (payload != null) {
			contentType = "application/json";
		}
		RequestManager.getInstance().postAsync(url, listener, tag, 28, payload, contentType, false);
        ApiLogger.getInstance().log("CustomerAPI", "customerNewsletterSignup()", "POST", String.format("URL: %s PAYLOAD: %s", url, payload));
    }

	/**
	 * Posts the reset payload to customers/passwordreset with code 27.
	 */
	public void resetPassword(ResponseListener listener, String payload) {
		String url = ApiConfig.getInstance().getAppPath() + "customers/passwordreset";
		String queryString = "channel=" + ApiConfig.getInstance().getSessionToken() + "&api_key=" + ApiConfig.getInstance().getAppName();
        url += "?" + queryString;

        String contentType = null;
		if (payload != null) {
			contentType = "application/json";
		}
		RequestManager.getInstance().postAsync(url, listener, tag, 27, payload, contentType, false);
        ApiLogger.getInstance().log("CustomerAPI", "customerResetPassword()", "POST", String.format("URL: %s PAYLOAD: %s", url, payload));
    }

	public void getStoredCards(ResponseListener listener) {

		// The CustomerAccount id serves as the URL base, as with the customer-id methods. Sent as
		// a GET with code 90.
		String url = CustomerAccount.getInstance().getId() + "/paymentcards";
		String queryString = "channel=" + ApiConfig.getInstance().getSessionToken() + "&api_key=" + ApiConfig.getInstance().getAppName();
        url += "?" + queryString;

        RequestManager.getInstance().execute(url, listener, tag, 90, false);
        ApiLogger.getInstance().log("CustomerAPI", "customerStoredCards(()", "GET", String.format("URL: %s", url));
    }

	public void deleteStoredCard2(ResponseListener listener, String paymentCardId) {
		// Uses the singular paymentcard segment followed by the card id, unlike the plural listing
		// path. Sent as a DELETE with no body or content type, code 91.
		String url = CustomerAccount.getInstance().getId() + "/paymentcard/" + paymentCardId;
		String queryString = "channel=" + ApiConfig.getInstance().getSessionToken() + "&api_key=" + ApiConfig.getInstance().getAppName();
        url += "?" + queryString;

        RequestManager.getInstance().deleteAsync(url, listener, tag, 91, null, null, false);
        ApiLogger.getInstance().log("CustomerAPI", "deleteStoredCard()", "DELETE", String.format("URL: %s", url));
    }

	/**
	 * lastId is added only when id is non-null. query is UTF-8 encoded.
	 */
	public void getPredictiveAddresses2(ResponseListener listener, String query, String id) {
		// If encoding throws, the raw query is sent.
		try {
			query = URLEncoder.encode(query, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		String url = ApiConfig.getInstance().getAppPath();
		// id is appended without encoding. Either branch already holds ?query=, so channel and
		// api_key follow with &.
		if (id != null){
			url += "addresses/lookup/predict?query=" + query + "&lastId=" + id;
		} else {
			url += "addresses/lookup/predict?query=" + query;
		}

		String queryString = "channel=" + ApiConfig.getInstance().getSessionToken() + "&api_key=" + ApiConfig.getInstance().getAppName();
		url += "&" + queryString;

		RequestManager.getInstance().execute(url, listener, tag, 93, false);
        ApiLogger.getInstance().log("CustomerAPI", "getPredictiveAddresses()", "GET", String.format("URL: %s", url));
    }

	public void getPredictiveAddress2(ResponseListener listener, String retrieveId) {
		// retrieveId is appended without encoding; channel and api_key follow with &, and the
		// request goes out with code 94.
		String url = ApiConfig.getInstance().getAppPath() + "addresses/lookup/predict?retrieve=" + retrieveId;
		String queryString = "channel=" + ApiConfig.getInstance().getSessionToken() + "&api_key=" + ApiConfig.getInstance().getAppName();
		url += "&" + queryString;

		RequestManager.getInstance().execute(url, listener, tag, 94, false);
        ApiLogger.getInstance().log("CustomerAPI", "getPredictiveAddress()", "GET", String.format("URL: %s", url));
    }
}
