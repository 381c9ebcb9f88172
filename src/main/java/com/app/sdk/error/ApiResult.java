/*
 * Immutable pair of a numeric code and a message, set once through the constructor.
 */
package com.app.sdk.error;

public class ApiResult {
	private int code;
	private String message;
	
	public ApiResult( int code, String message ){
		this.code = code;
		this.message = message;
	}
	
	public int getCode(){
		return code;
	}
	
	public String getMessage(){
		return message;
	}
}
