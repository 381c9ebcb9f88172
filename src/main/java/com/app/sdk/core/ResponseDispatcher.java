/*
 * Connects config requests made through ConfigApi to one-shot callbacks. Registering stores a
 * callback and starts the request with this dispatcher as the listener, and onResponse sends the
 * reply, by its code, to the matching stored callback. Each callback is called once and then
 * cleared. A second registration of the same kind before the reply replaces the first, so only the
 * latest is notified.
 */
package com.app.sdk.core;

import com.d.a.api.ConfigApi;
import com.d.a.callback.JsonCallback;
import com.d.a.callback.ObjectCallback;
import com.d.a.callback.ResponseListener;
import com.d.a.request.ApiResponse;
import com.d.a.request.JsonResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that routes config responses (codes 57 and 58) to the registered callbacks.
 */
public class ResponseDispatcher implements ResponseListener {

    private static ResponseDispatcher instance = null;
    private JsonCallback jsonCallback;
    private ObjectCallback objectCallback;

    protected ResponseDispatcher() {
    }

    public static ResponseDispatcher getInstance() {
        if (instance == null) {
            instance = new ResponseDispatcher();
        }
        return instance;
    }
    public void registerJsonCallback(JsonCallback callback, String url2) {
        // Stored before the request starts, so a reply that arrives during the call still finds
        // it.
        jsonCallback = callback;
        ConfigApi.getInstance().getLatestVersion2(this, url2);
    }

    public void registerObjectCallback(ObjectCallback callback) {
        objectCallback = callback;
        ConfigApi.getInstance().getAppConfig2(this);
    }

    @Override
    public void onResponse(ApiResponse response) {
        try {
            // A reported error gives false with no data, and codes other than 57 and 58 are
            // ignored.
            if (response.getError() != null) {
                if (response.getCode() == 57) {
                    if (jsonCallback != null) {
                    	jsonCallback.onJsonResult(false, null);
                        jsonCallback = null;
                    }
                } else if (response.getCode() == 58) {
                    if (objectCallback != null) {
                    	objectCallback.onResult(false, null);
                    	objectCallback = null;
                    }
                }
            }
            else {
                // The cast expects a successful reply to be a JsonResponse, and reading its object
                // can throw a JSONException, which is handled below as a failure.
                JSONObject object = ((JsonResponse) response).getJsonObject();
                if (response.getCode() == 57) {
                    if (jsonCallback != null) {
                    	jsonCallback.onJsonResult(true, object);
                        jsonCallback = null;
                    }
                } else if (response.getCode() == 58) {
                    if (objectCallback != null) {
                    	objectCallback.onResult(true, object);
                    	objectCallback = null;
                    }
                }
            }
        } catch (JSONException e) {
            if (response.getCode() == 57) {
                if (jsonCallback != null) {
                	jsonCallback.onJsonResult(false, null);
                    jsonCallback = null;
                }
            } else if (response.getCode() == 58) {
                if (objectCallback != null) {
                	objectCallback.onResult(false, null);
                	objectCallback = null;
                }
            }
        }
    }
}
