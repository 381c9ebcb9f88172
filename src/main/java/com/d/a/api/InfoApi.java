/*
 * Requests the page list, a single page and text snippets from the app path. Each URL is logged
 * first and then handed to RequestManager with its own code.
 */
package com.d.a.api;

import com.app.sdk.core.ApiConfig;
import com.d.a.callback.ResponseListener;
import com.app.sdk.log.ApiLogger;
import com.d.a.request.DefaultResponseParser;
import com.d.a.request.RequestManager;

public class InfoApi {
	private static InfoApi instance = null;
	private static final String tag = DefaultResponseParser.class.getName();

	protected InfoApi() {
	}

	public static InfoApi getInstance() {
		if (instance == null) {
			instance = new InfoApi();
		}
		return instance;
	}

	/**
	 * The channel parameter comes from connection_pagesList instead of the session token used
	 * elsewhere. Sent with code 39.
	 */
	public void getPages(ResponseListener listener, String connection_pagesList) {
		String url = ApiConfig.getInstance().getAppPath() + "pages?channel="
				+ connection_pagesList + "&api_key=" + ApiConfig.getInstance().getAppName();
        ApiLogger.getInstance().log("InfoAPI", "getPagesRequest()", "GET", String.format("URL: %s", url));
        RequestManager.getInstance().execute(url, listener, tag, 39, false);
	}

	public void getPage(ResponseListener listener, String page_settings) {
		String url = ApiConfig.getInstance().getAppPath() + "pages/" + page_settings
				+ "?channel=" + ApiConfig.getInstance().getSessionToken() + "&api_key=" + ApiConfig.getInstance().getAppName();
        ApiLogger.getInstance().log("InfoAPI", "getPageRequest()", "GET", String.format("URL: %s", url));
        // Unlike every other request here, passes true as the final RequestManager flag.
        RequestManager.getInstance().execute(url, listener, tag, 40, true);
	}

	public void getSnippets2(ResponseListener listener) {
		// The session token is a path segment here and no channel parameter is sent.
		// expand=content opens the query, so api_key follows with &.
		String url = ApiConfig.getInstance().getAppPath() + "snippets/" + ApiConfig.getInstance().getSessionToken() + "?expand=content&api_key=" + ApiConfig.getInstance().getAppName();
        ApiLogger.getInstance().log("InfoAPI", "getSnippets()", "GET", String.format("URL: %s", url));
        RequestManager.getInstance().execute(url, listener, tag, 83, false);
	}
}
