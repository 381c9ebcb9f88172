package com.app.sdk.error;

/**
 * JsonParseError.java
 *
 * Error if response JSON is invalid
 *
 */
public class JsonParseError extends Error {

    /**
     * Keeps the parsing exception as the cause, so its stack trace is preserved.
     */
    public JsonParseError(Exception e) {
        super("JSON Parse Error", e);
    }

}
