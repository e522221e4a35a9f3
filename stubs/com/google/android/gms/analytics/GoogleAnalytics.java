// Stand-in for the analytics service's GoogleAnalytics, which no registry reached here serves.
// It holds only what the app calls and sends nothing anywhere.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;
    private final Context context;

    private GoogleAnalytics(Context context) {
        this.context = context;
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics(context);
        }
        return instance;
    }

    /**
     * Builds a tracker from an xml configuration resource; reading the resource fails as it
     * would on a device when the id names no xml.
     */
    public Tracker newTracker(int configResId) {
        // Only opens and closes the xml; unlike the library, its settings configure nothing.
        context.getResources().getXml(configResId).close();
        return new Tracker(configResId);
    }
}
