package assistant.android.batman.assistanttouch.util;

import android.util.Log;

/**
 * Writes the app's log lines through android.util.Log; the several names are kept for their
 * callers.
 */
public class DebugLog {

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void log(String tag, String message) {
        debug(tag, message);
    }

    public static void logDebug(String tag, String message) {
        debug(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void logError(String tag, String message) {
        error(tag, message);
    }
}
