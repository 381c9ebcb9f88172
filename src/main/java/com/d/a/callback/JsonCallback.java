/*
 * Single hook passing a success flag and a JSONObject result.
 */
package com.d.a.callback;

import org.json.JSONObject;

public interface JsonCallback {

    void onJsonResult(boolean success, JSONObject obj);
}
