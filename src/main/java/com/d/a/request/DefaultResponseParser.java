/*
 * Turns one request outcome into a JsonResponse whose code slot receives the method argument. A
 * passed-in error is returned at once; otherwise the status code decides how the body is read with
 * JSONTokener.
 */
package com.d.a.request;

import com.app.sdk.error.HttpStatusError;
import com.app.sdk.error.JsonParseError;

import org.json.JSONObject;
import org.json.JSONTokener;

public class DefaultResponseParser implements ResponseParser {

	public DefaultResponseParser() {
		super();
	}
	
	@Override
	public ApiResponse parse(int code, String content, int requestType, Error error, String url, int method) {
		JsonResponse result;
		Error e = error;
		Object object = null;
		int code2=code;
		
		
		if ( e != null ) {
			result = new JsonResponse(url, e, null,method,null);
			return result;
		}
		else{
			// Only 200 and 201 go straight to the final parse; a body that fails to parse there
			// yields a JsonParseError with a null payload.
			if(code2==200 || code2==201) {
				// success: the body is parsed below
			}
			else if(code2==409){
				if ( content != null && content.length() > 0 ) {
					try {
						object = new JSONTokener(content).nextValue();
					}
					catch ( Exception ex ) {
						e = new JsonParseError(ex);
					}
				}
				// A 409 always reports HttpStatusError(409) and keeps whatever body parsed, or
				// null.
				result = new JsonResponse(url, new HttpStatusError(409), object,method,null);
				return result;
			}
			else{
				e = new HttpStatusError(code2);
				if ( content != null && content.length() > 0 ) {
					try {
						object = new JSONTokener(content).nextValue();
						
						JSONObject o = (JSONObject)object;
						JSONObject obj = o.optJSONObject("error");
						String msg = obj.optString("message");
						return new JsonResponse(url, e, null,method,msg);
					}
					catch ( Exception ex ) {
						// Falls through to the final parse: a 500 with body [] fails the
						// JSONObject cast and returns the array beside HttpStatusError(500).
						ex.printStackTrace();
					}
				}
				else{
					return new JsonResponse(url, e, null,method,null);
				}
			}
		}
		if ( content != null && content.length() > 0 ) {
			try {
				object = new JSONTokener(content).nextValue();
			}
			catch ( Exception ex ) {
				e = new JsonParseError(ex);
			}
		}
		
		result = new JsonResponse(url, e, object,method,null);
		return result;
	}

}
