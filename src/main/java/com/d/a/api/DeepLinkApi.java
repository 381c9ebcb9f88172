/*
 * Turns server page descriptions into in-app navigation, and also registers push tokens.
 * getNavJson requests a JSON description of a URL with code 82. handleDeepLinkResponse takes the
 * matching response and handleDeepLink2 takes raw JSON text; both pass the parsed object to
 * dispatchDeepLink. dispatchDeepLink picks an activity from the type field and starts it with the
 * target and the source URL as extras, and an unrecognised type opens the URL in a browser
 * instead. registerPushToken posts device details to a caller-given URL and only logs the reply.
 */
package com.d.a.api;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.d.a.callback.ResponseListener;
import com.app.sdk.log.ApiLogger;
import com.d.a.request.ApiResponse;
import com.d.a.request.DefaultResponseParser;
import com.d.a.request.JsonResponse;
import com.d.a.request.RequestManager;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DeepLinkApi {
	/**
	 * Created eagerly when the class loads; the private constructor prevents any other instance.
	 */
	private static final DeepLinkApi instance = new DeepLinkApi();

	private DeepLinkApi() {
	}

	public static DeepLinkApi getInstance() {
		return instance;
	}

	/**
	 * The url is requested as given, without channel or api_key. The extra headers travel through
	 * executeWithParams, which no other API here uses.
	 */
	public void getNavJson(String url, ResponseListener listener) {
		HashMap<String, String> headerMap = new HashMap<>();
		headerMap.put("X-Describe-Page", "true");
		headerMap.put("Accept", "application/json");

		RequestManager.getInstance().executeWithParams(url, listener, DefaultResponseParser.class.getName(), 82, false, headerMap);
        ApiLogger.getInstance().log("DeepLinkAPI", "getNavJSON", "GET", String.format("URL: %s", url));
    }

	public void registerPushToken(String url, String pushToken, String version, String osVersion, String device, String langRegion, boolean isTestUser) {
		JSONObject requestBody = new JSONObject();
		try {
			requestBody.put("token", pushToken);

			if (isTestUser) {
				requestBody.put("userGroup", "test");
			} else {
				requestBody.put("userGroup", "live");
			}

			requestBody.put("appVersion", version);
			requestBody.put("operatingSystem", "Android");
			requestBody.put("operatingSystemVersion", osVersion);
			requestBody.put("device", device);
			requestBody.put("langRegion", langRegion);

			// The inline listener only logs; the reply is never passed back to the caller.
			RequestManager.getInstance().postAsync(url, new ResponseListener() {
				@Override
				public void onResponse(ApiResponse response) {
					Log.d("DeepLinkAPI", "registerPushToken response: " + response.toString());
					// 85 is the push token request code
					if (response.code == 85) {
						JsonResponse jsonResponse = (JsonResponse) response;
						JSONObject jsonObject;
						try {
							jsonObject = jsonResponse.getJsonObject();
							Log.d("Token", "token response json: " + jsonObject.toString());
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}, DefaultResponseParser.class.getName(), 85, requestBody.toString(), "application/json", false);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Responses with any code other than 82 are ignored. The response's own URL is passed along so
	 * that unrecognised types can still open in a browser.
	 */
	public void handleDeepLinkResponse(Context context, ApiResponse response, Class<?> storefrontActivity, String storefrontAction, Class<?> listingActivity, String listingAction) {
		// 82 is the nav JSON request code
		if (response.code == 82) {
			JsonResponse jsonResponse = (JsonResponse) response;
			try {
				JSONObject jsonObject = jsonResponse.getJsonObject();
				// toString(5) pretty-prints with five-space indentation, but logDebug drops the
				// text.
				logDebug("handleDeepLink() response:\n" + jsonObject.toString(5));
				dispatchDeepLink(context, jsonResponse.getUrl(), jsonObject, storefrontActivity, storefrontAction, listingActivity, listingAction);
			} catch (JSONException e) {
				logDebug("handleDeepLink() error: " + e.toString());
			}
		}
	}

	/**
	 * Dispatches with a null URL, so webUrl extras are null and the default branch never opens a
	 * browser. Malformed navJson is printed and nothing starts.
	 */
	public void handleDeepLink2(Context context, String navJson, Class<?> storefrontActivity, String storefrontAction, Class<?> listingActivity, String listingAction) {
		try {
			JSONObject jsonObject = new JSONObject(navJson);
			dispatchDeepLink(context, null, jsonObject, storefrontActivity, storefrontAction, listingActivity, listingAction);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void dispatchDeepLink(Context context, String url, JSONObject jsonObject, Class<?> storefrontActivity, String storefrontAction, Class<?> listingActivity, String listingAction) {
		// Objects without a type are dropped silently. A missing target, or a missing or wrongly
		// typed filters entry, throws a JSONException that is caught below, so no activity starts.
		if (jsonObject != null && jsonObject.has("type")) {
			try {
				Intent intent;

				String type = jsonObject.getString("type");

				switch (type) {
					case "NAV":
						intent = new Intent(context, listingActivity);
						intent.setAction("com.privirio.meshcommercesdk.api.ACTION_DEEP_LINK_NAV");
                    	// CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target
                    	// activity: activities above it are finished and it receives the intent
                    	// through onNewIntent.
                    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						intent.putExtra("target", jsonObject.getString("target"));
						intent.putExtra("webUrl", url);
						context.startActivity(intent);
						break;

					case "CATEGORY":
						intent = new Intent(context, listingActivity);
						intent.setAction("com.privirio.meshcommercesdk.api.ACTION_DEEP_LINK_CATEGORY");
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						intent.putExtra("target", jsonObject.getString("target"));
						// CATEGORY reads filters as a string, while SEARCH below requires a JSON
						// object and passes on its text.
						intent.putExtra("filters", jsonObject.getString("filters"));
						intent.putExtra("webUrl", url);
						context.startActivity(intent);
						break;

					case "SEARCH":
						intent = new Intent(context, listingActivity);
						intent.setAction("com.privirio.meshcommercesdk.api.ACTION_DEEP_LINK_SEARCH");
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						intent.putExtra("searchString", jsonObject.getString("target"));
						intent.putExtra("filters", jsonObject.getJSONObject("filters").toString());
						intent.putExtra("webUrl", url);
						context.startActivity(intent);
						break;

					case "PRODUCT":
						String sku = jsonObject.getString("target");
						intent = new Intent(context, storefrontActivity);
						// The storefront action is applied only when one is given; the listing
						// cases always use their fixed action strings.
						if (storefrontAction != null) {
							intent.setAction(storefrontAction);
						}
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						intent.putExtra("sku", sku);
						intent.putExtra("webUrl", url);
						context.startActivity(intent);
						break;

					// UNKNOWN does nothing, unlike an unrecognised type, which falls through to
					// the browser.
					case "UNKNOWN":
						break;

					default:
						logDebug("Did not recognise type: " + type + " sending to browser");
						if (url != null && !url.isEmpty()) {
							openInBrowser(context, url);
						}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Catching ActivityNotFoundException, raised when no app handles ACTION_VIEW for the URI,
	 * keeps a missing browser from crashing the caller.
	 */
	private void openInBrowser(Context context, String url) {
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (ActivityNotFoundException e) {
			logDebug("Could not launch browser for URL: " + url);
		}
	}

	/**
	 * Every diagnostic in dispatch and response handling routes through here, so none of it is
	 * output. Only the Log.d calls in registerPushToken and the printed stack traces still appear.
	 */
	private void logDebug(String message) {
		// Debug output is switched off
	}
}
