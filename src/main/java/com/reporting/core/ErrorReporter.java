package com.reporting.core;

import android.util.Log;

/**
 * Reports caught exceptions. No crash-reporting service is part of the build, so a report goes to
 * the log.
 */
public class ErrorReporter {

    private static final String TAG = "ErrorReporter";

    public static void report(Exception e) {
        Log.e(TAG, "Caught exception", e);
    }
}
