package com.reporting.core;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

/**
 * Reports caught exceptions: to the log, and to the crash reporting that FasciaConfig calls too.
 */
public class ErrorReporter {

    private static final String TAG = "ErrorReporter";

    public static void report(Exception e) {
        Log.e(TAG, "Caught exception", e);
        Crashlytics.logException(e);
    }
}
