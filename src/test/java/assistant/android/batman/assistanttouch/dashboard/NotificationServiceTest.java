/*
 * Checks the accessibility service that turns clicks on floating-menu cells into global actions.
 * click inflates a real options_grid_single cell, sets the label on its text child and wraps both
 * views as accessibility nodes. It then sends a TYPE_VIEW_CLICKED event and returns only the
 * global actions performed during that event. FloatingMenu.accessibilityEnabled is shared static
 * state: a click has an effect only while it is true, and every armed click clears it, whether or
 * not the label was known.
 */
package assistant.android.batman.assistanttouch.dashboard;

import static android.accessibilityservice.AccessibilityService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import assistant.android.batman.assistanttouch.R;
import assistant.android.batman.assistanttouch.TestState;
import assistant.android.batman.assistanttouch.overlay.FloatingMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

    private NotificationService service;

    @Before
    public void setUp() {
        TestState.reset();
        service = Robolectric.buildService(NotificationService.class).create().get();
    }

    private List<Integer> click(int label, boolean armed) {
        View cell = LayoutInflater.from(service).inflate(R.layout.options_grid_single, null);
        TextView text = (TextView) ((ViewGroup) cell).getChildAt(0);
        text.setText(label);
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain(cell);
        AccessibilityNodeInfo child = AccessibilityNodeInfo.obtain(text);
        // The child node's text is copied from the view, because that node text is what the
        // service reads.
        child.setText(text.getText());
        // The label sits on a child node, so the service has to look through the source node's
        // children to find it.
        shadowOf(node).addChild(child);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_CLICKED);
        shadowOf(event).setSourceNode(node);
        // Arms or disarms the menu flag right before each event, since the previous click may have
        // cleared it.
        FloatingMenu.accessibilityEnabled = armed;
        // The shadow keeps a running list of global actions, so counting first lets the result
        // hold only this click's actions.
        int before = shadowOf(service).getGlobalActionsPerformed().size();
        service.onAccessibilityEvent(event);
        List<Integer> all = shadowOf(service).getGlobalActionsPerformed();
        return all.subList(before, all.size());
    }

    @Test
    public void menuClickWithLabelPerformsItsGlobalActionOnceAndDisarms() {
        int[] labels = {R.string.home, R.string.recent, R.string.back, R.string.power, R.string.notification};
        int[] actions = {GLOBAL_ACTION_HOME, GLOBAL_ACTION_RECENTS, GLOBAL_ACTION_BACK,
                GLOBAL_ACTION_POWER_DIALOG, GLOBAL_ACTION_NOTIFICATIONS};
        for (int i = 0; i < labels.length; i++) {
            // Each label must give exactly one action: home, recents, back, power dialog and
            // notifications, in that order.
            assertEquals(Collections.singletonList(actions[i]), click(labels[i], true));
            // The flag is cleared after each handled click; click re-arms it, which is what lets
            // the next pass act.
            assertFalse(FloatingMenu.accessibilityEnabled);
        }
    }

    @Test
    public void clickIsIgnoredUnlessArmedAndUnknownLabelOnlyDisarms() {
        // Unarmed, even a known label performs nothing.
        assertTrue(click(R.string.home, false).isEmpty());
        // Armed but with a label outside the mapped set, nothing is performed, yet the flag is
        // still cleared.
        assertTrue(click(R.string.app_name, true).isEmpty());
        assertFalse(FloatingMenu.accessibilityEnabled);
    }
}
