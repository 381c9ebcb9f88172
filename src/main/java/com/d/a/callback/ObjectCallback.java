/*
 * One result hook taking a success flag and a JSONObject.
 */
package com.d.a.callback;

import org.json.JSONObject;

public interface ObjectCallback {

    void onResult(boolean success, JSONObject obj);
}
