// Stand-in for the Google Analytics tracker under its plain name (the same class as d_2);
// a(boolean) is the one switch the app turns on.
package com.google.android.gms.analytics;

public class Tracker extends d_2 {

    boolean enabled;

    Tracker(String trackingId) {
        super(trackingId);
    }

    public void a(boolean enabled) {
        this.enabled = enabled;
    }
}
