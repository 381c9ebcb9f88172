package com.reporting.core;

import android.util.Log;

/**
 * Reports caught exceptions: to the log, and to the crash reporting that FasciaConfig calls too.
 */
public class ErrorReporter {

    private static final String TAG = "ErrorReporter";

    public static void report(Exception e) {
        Log.e(TAG, "Caught exception", e);
        com.b.a.a_2.a(e);
    }
}
