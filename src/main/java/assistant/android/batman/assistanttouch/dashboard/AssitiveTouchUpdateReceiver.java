/*
 * Restarts the floating bubble after a package-replaced broadcast: onReceive logs the action of
 * every intent it gets, but only ACTION_PACKAGE_REPLACED leads to FloatingBubbleNew.startBubble
 * being called with false.
 */
package assistant.android.batman.assistanttouch.dashboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import assistant.android.batman.assistanttouch.bubble.FloatingBubbleNew;
import assistant.android.batman.assistanttouch.util.DebugLog;

public class AssitiveTouchUpdateReceiver extends BroadcastReceiver {
    private String tag="AssitiveTouchUpdateReceiver";
    @Override
    public void onReceive(Context context, Intent intent) {
        DebugLog.debug(tag, "ACTION_PACKAGE_REPLACED: receieved......................"+intent.getAction());
        // Any other action is logged and then ignored.
        if (Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction())) {
            FloatingBubbleNew.startBubble(context,false);
            DebugLog.debug(tag, "ACTION_MY_PACKAGE_REPLACED: Service started......................");
        }
    }
}
