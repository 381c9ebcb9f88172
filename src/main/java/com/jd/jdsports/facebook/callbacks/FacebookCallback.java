/*
 * Receives the results of a Facebook user lookup and of a Graph request.
 */
package com.jd.jdsports.facebook.callbacks;

import com.facebook.Response;
import com.facebook.model.GraphUser;

import org.json.JSONObject;

public interface FacebookCallback {

	void onUserCompleted(boolean succeeded, GraphUser user, JSONObject object);	
	void onRequestCompleted(boolean succeeded, Response response, JSONObject obj);
}
