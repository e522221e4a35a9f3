/*
 * Turns clicks on this app's own views into system-wide actions. When
 * FloatingMenu.accessibilityEnabled is set, the text of the clicked view's first child is compared
 * with the home, recent, back, power and notification strings, and the matching global action is
 * performed. The flag is a one-shot gate shared with FloatingMenu and is cleared after any
 * attempt, so it must be set again before each click that should act. onServiceConnected limits
 * the service to this package's click and selection events.
 */
package assistant.android.batman.assistanttouch.dashboard;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.SuppressLint;
import android.os.Build;
import android.view.accessibility.AccessibilityEvent;

import assistant.android.batman.assistanttouch.R;
import assistant.android.batman.assistanttouch.overlay.FloatingMenu;
import assistant.android.batman.assistanttouch.util.DebugLog;

@SuppressLint("NewApi")
public class NotificationService extends AccessibilityService {

    private String tag = "NotificationService";

    @SuppressLint("NewApi")
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {

        DebugLog.debug(tag, "onAccessibilityEvent");

        final int eventType = event.getEventType();

        try {
            if (eventType == AccessibilityEvent.TYPE_VIEW_CLICKED) {
                // The label comes from the first child of the clicked node; a click with no source
                // node, no first child or no text on that child is ignored.
                if (event.getSource() != null && event.getSource().getChild(0) != null
                        && event.getSource().getChild(0).getText() != null) {
                    System.out.println("notification: " + event.getText());

                    DebugLog.debug("TAG", "Id value :" + event.getSource().getChild(0).getText());
                    String id = event.getSource().getChild(0).getText().toString();

                    boolean actionPerform = FloatingMenu.accessibilityEnabled;
                    boolean result = false;

                    // performGlobalAction needs API 16; on older releases, or while the gate is
                    // off, nothing runs and the flag is left as it is.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && actionPerform) {

                        // Example: a click whose first child reads the same as
                        // getString(R.string.home) goes to the home screen. Text matching none of
                        // the five leaves result false but still clears the flag.
                        if (getString(R.string.home).equals(id)) {
                            result = performGlobalAction(AccessibilityService.GLOBAL_ACTION_HOME);
                        } else if (getString(R.string.recent).equals(id)) {
                            result = performGlobalAction(AccessibilityService.GLOBAL_ACTION_RECENTS);
                        } else if (getString(R.string.back).equals(id)) {
                            result = performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK);
                        } else if (getString(R.string.power).equals(id)) {
                            result = performGlobalAction(AccessibilityService.GLOBAL_ACTION_POWER_DIALOG);
                        } else if (getString(R.string.notification).equals(id)) {
                            result = performGlobalAction(AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS);
                        }

                        DebugLog.debug(tag, "result: " + result);
                        // reset the flag once an action has been attempted
                        FloatingMenu.accessibilityEnabled = false;
                    }
                }
            }
        } catch (Exception e) {
            // Any exception is only logged, so one bad event does not stop the service from
            // receiving later ones.
            DebugLog.error(tag, "onAccessibilityEvent Exp " + e);
        }
    }

    @Override
    public void onInterrupt() {
        System.out.println("onInterrupt");
    }

    @Override
    protected void onServiceConnected() {
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        info.packageNames = new String[]{getPackageName()};
        // Selection events are delivered too, but only clicks are acted on above.
        info.eventTypes = AccessibilityEvent.TYPE_VIEW_CLICKED | AccessibilityEvent.TYPE_VIEW_SELECTED;
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_ALL_MASK;
        info.flags = AccessibilityServiceInfo.DEFAULT;
        // Events of the same type are delivered at most once every 100 ms.
        info.notificationTimeout = 100;
        this.setServiceInfo(info);
    }
}
