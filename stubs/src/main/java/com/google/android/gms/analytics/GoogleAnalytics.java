// Stand-in for Google Analytics (the same class as a_2, under its plain name): hands out
// recording trackers and keeps its two settings; sends nothing.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics extends a_2 {

    private static GoogleAnalytics instance;

    int dispatchPeriodSeconds;
    boolean dryRun;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public void a(int dispatchPeriodSeconds) {
        this.dispatchPeriodSeconds = dispatchPeriodSeconds;
    }

    public void a(boolean dryRun) {
        this.dryRun = dryRun;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
