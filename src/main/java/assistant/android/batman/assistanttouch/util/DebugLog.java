/*
 * Thin wrapper that sends debug and error lines to Logcat under the caller's tag.
 */
package assistant.android.batman.assistanttouch.util;

import android.util.Log;

/**
 * Writes the app's log lines through android.util.Log.
 */
public class DebugLog {

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }
}
