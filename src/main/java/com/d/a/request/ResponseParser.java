/*
 * Contract that turns one request's outcome into an ApiResponse.
 */
package com.d.a.request;

public interface ResponseParser {

	ApiResponse parse(int code, String content, int requestType, Error error, String url, int method);

}
