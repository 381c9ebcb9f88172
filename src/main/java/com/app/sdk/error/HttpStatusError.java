package com.app.sdk.error;

/**
 * HttpStatusError.java
 *
 * Error carrying the HTTP status code of a failed request
 *
 */
public class HttpStatusError extends Error {

    private int statusCode;

    /**
     * The message is always "HTTP Error" and there is no cause. Only the status code varies.
     */
    public HttpStatusError(int statusCode) {
        super("HTTP Error", null);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

}
