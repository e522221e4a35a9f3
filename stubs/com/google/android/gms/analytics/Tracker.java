// Stand-in for the analytics service's Tracker, which no registry reached here serves.
// It sends nothing.
package com.google.android.gms.analytics;

public class Tracker {

    /**
     * Drops the id and holds no settings, unlike the library's Tracker.
     */
    Tracker(int configResId) {
    }
}
