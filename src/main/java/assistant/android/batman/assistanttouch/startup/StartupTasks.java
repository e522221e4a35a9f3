/*
 * Two setup steps for the bubble's notification: prepare registers the channel and start posts the
 * notification when the bubble is on. On Android O and later, showNotification posts under
 * CHANNEL_ID, so prepare has to run before start for the notification to appear.
 */
package assistant.android.batman.assistanttouch.startup;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import assistant.android.batman.assistanttouch.R;
import assistant.android.batman.assistanttouch.bubble.FloatingBubbleNew;
import assistant.android.batman.assistanttouch.util.PersistentStorage;

/**
 * Work the dashboard runs on every start.
 */
public class StartupTasks {

    /**
     * Shared with the notification builder in FloatingBubbleNew; the channel and the notification
     * are linked only through this value.
     */
    public static final String CHANNEL_ID = "assistive_touch";

    /**
     * Creates the channel of the bubble's notification. Channels exist from Android O.
     */
    public static void prepare(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW shows the notification without sound.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    /**
     * Posts the bubble's notification while the bubble is on.
     */
    public static void start(Context context) {
        if ("1".equals(PersistentStorage.getInstance(context).getString("ASSITIVE_TOUCH_STATUS"))) {
            FloatingBubbleNew.showNotification(context);
        }
    }
}
