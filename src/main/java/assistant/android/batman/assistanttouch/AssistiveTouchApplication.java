/*
 * Application subclass that stores the application context in a static field during onCreate and
 * lazily builds one Google Analytics tracker from the R.xml.app_tracker configuration.
 */
package assistant.android.batman.assistanttouch;

import android.app.Application;
import android.content.Context;

import assistant.android.batman.assistanttouch.util.DebugLog;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class AssistiveTouchApplication extends Application {

    private String tag = "DeleteContactsApplication";
    private Tracker tracker;
    private static Context appContext;

    /**
     * Synchronized so concurrent callers share one tracker, and it relies on onCreate having set
     * appContext first. If creation throws, the error is logged and null is returned, so the next
     * call tries again.
     */
    synchronized public Tracker getDefaultTracker() {
        try {
            if (tracker == null) {
                GoogleAnalytics analytics = GoogleAnalytics.getInstance(appContext);
                tracker = analytics.newTracker(R.xml.app_tracker);
            }
        } catch (Exception e) {
            DebugLog.error(tag, "getDefaultTracker Exception: "+e);
        }
        return tracker;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }


}
