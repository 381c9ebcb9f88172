package com.d.a.request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Encapsulates a call to an API expected to return a valid JSON string as its body 
 */
public class JsonResponse extends ApiResponse {
	/**
	 * Whatever JSONTokener.nextValue returned: object, array, string, number, boolean,
	 * JSONObject.NULL, or null when the body was empty or unparsable.
	 */
	Object payload;
		
	public JsonResponse(String url, Error error, Object payload,int code, String mssg) {
		super(url, error,code,mssg);
		this.payload = payload;
	}
	
	/**
	 * 
	 * @return JSONObject, otherwise raise a JSONException
	 * @throws JSONException
	 */
	public JSONObject getJsonObject() throws JSONException {
		// A null payload also throws, since instanceof is false for null.
		if ( !(payload instanceof JSONObject) )
			throw new JSONException("JSONObject expected");
		return (JSONObject)payload;
	}
	
	/**
	 * 
	 * @return JSONArray, otherwise raise a JSONException
	 * @throws JSONException
	 */
	public JSONArray getJsonArray() throws JSONException {
		if ( !(payload instanceof JSONArray) )
			throw new JSONException("JSONArray expected");
		return (JSONArray)payload;
	}
	
}
