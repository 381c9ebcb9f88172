package com.jd.jdsports.analytics;

import com.google.android.gms.analytics.d_2;

import java.util.ArrayList;

/**
 * Singleton class for tracking timings through Google analytics.
 * If a timing has already started a second start timing call will be ignored.
 */

public class TimingTracker {

    private d_2 tracker;
    private String category;

    // List of pending timings
    private static ArrayList<PendingTiming> pendingTimings = new ArrayList<>();

    // Singleton instance
    private static TimingTracker instance = null;

    /**
     * Created on first use. AnalyticsTracker.initialize supplies the tracker and category.
     */
    public static TimingTracker getInstance() {
        if (instance == null) {
            instance = new TimingTracker();
        }

        return instance;
    }

    // Private constructor to prevent instances being created
    private TimingTracker() {}

    public void setTracker(d_2 tracker, String category) {
        this.tracker = tracker;
        this.category = category;
    }

    /**
     * Start a timing with the specified label.
     * If a timing has already started, we will ignore this start timing call.
     */
    public void startTiming( String name, String label, long startTime ) {

        // Timings are keyed by label alone. A second start with the same label keeps the first
        // start time, whatever the name.
        for( int i=0; i<pendingTimings.size(); i++) {
            PendingTiming timing = pendingTimings.get(i);

            // Only start the timing if it isn't already pending
            if (timing.getLabel().equals(label)) {
                return;
            }
        }

        PendingTiming timing = new PendingTiming( name, label, startTime );
        pendingTimings.add( timing );
    }

    /**
     * Ends a timing if it has already started otherwise the call will be ignored.
     */
    public void endTiming( String name, String label, long endTime ) {

        // An unknown label is ignored. The entry is removed before sending, so a second end for
        // the same label does nothing.
        PendingTiming timing = null;
        boolean timingFound = false;
        int index = -1;

        // Find the pending timing if it exists
        for( int i=0; i<pendingTimings.size(); i++) {

            timing = pendingTimings.get(i);

            if (timing.getLabel().equals(label)) {
                index = i;
                timingFound = true;
                break;
            }
        }

        // Only send the timing if a pending one was found
        if( timingFound ) {

            // Get the time difference between end and start time
            long timeDifference = endTime - timing.getStartTime();

            // Remove from list
            pendingTimings.remove( index );

            // Before setTracker runs, an ended timing is still removed and then discarded.
            if( tracker != null ) {
                tracker.a( new com.google.android.gms.analytics.b_2.e_2()
                                .b(name)
                                .a(timeDifference)
                                .a(label)
                                .c(category)
                                .a());
            }
        }
    }

    /**
     * Private class representing a pending timing.
     */
    private class PendingTiming {
        private String name;
        private String label;
        private long startTime;

        /**
         * Start time is in whatever unit the caller uses. For example, start 1000 and end 1350
         * give 350. An end earlier than the start gives a negative value.
         */
        public PendingTiming(String name, String label, long startTime) {
            this.name = name;
            this.label = label;
            this.startTime = startTime;
        }

        public long getStartTime() {
            return startTime;
        }

        public String getLabel() {
            return label;
        }
    }
}
