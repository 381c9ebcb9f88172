// Stand-in for Google Analytics' entry class under the obfuscated name the app calls
// (a(Context) = the shared instance, i() = dispatch the stored hits). Hits are only recorded
// (see d_2.sent); nothing is sent anywhere.
package com.google.android.gms.analytics;

import android.content.Context;

public class a_2 {

    public static a_2 a(Context context) {
        return GoogleAnalytics.getInstance(context);
    }

    /** Dispatch: the recorded hits stay where they are, nothing leaves the machine. */
    public void i() {
    }
}
