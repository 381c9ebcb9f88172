package com.app.sdk.error;

/**
 * NetworkError.java
 *
 * Error if connection fails
 *
 */
public class NetworkError extends Error {

    /**
     * Keeps the connection exception as the cause. The message is fixed.
     */
    public NetworkError(Exception e) {
        super("Network Error", e);
    }

}
