/*
 * Base response type holding the request URL, an error, an integer code and a message; all four
 * are set by the constructor and read back through getters.
 */
package com.d.a.request;

/**
 * Abstract class representing a generic response from an API
 */
public abstract class ApiResponse {
	public Error error;
	protected String url;
	public int code;
	protected String message;
	
	public ApiResponse(String url, Error error, int statusCode, String message) {
		super();
		this.url = url;
		this.error = error;
		this.code = statusCode;
		this.message = message;
	}
	
	public String getUrl() {
		return url;
	}

	public Error getError() {
		return error;
	}

	public int getCode() {
		return code;
	}
	
	public String getMessage() {
		return message;
	}
	
}
