package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for the Google Analytics service, which can't be reached here: it hands out Trackers
 * that write each hit to the log.
 */
public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
