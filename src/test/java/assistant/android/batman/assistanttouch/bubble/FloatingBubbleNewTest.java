/*
 * Robolectric tests for the bubble service: starting it from the dashboard, tap and long press
 * opening the menu, dragging, and restarting after a package update. Each test resets static
 * state, stores status "1" and drives the service through buildService. The bubble and its window
 * parameters are read from the private static field, and the windows from the shadow
 * WindowManager. Touches are fed to the view as raw MotionEvents, so the real GestureDetector
 * decides between tap, scroll and long press.
 */
package assistant.android.batman.assistanttouch.bubble;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;

import assistant.android.batman.assistanttouch.R;
import assistant.android.batman.assistanttouch.TestState;
import assistant.android.batman.assistanttouch.dashboard.AssitiveTouchUpdateReceiver;
import assistant.android.batman.assistanttouch.dashboard.DashboardNew;
import assistant.android.batman.assistanttouch.database.TouchItemStore;
import assistant.android.batman.assistanttouch.model.ActionItem;
import assistant.android.batman.assistanttouch.overlay.QuickActionOverlayView;
import assistant.android.batman.assistanttouch.util.DensityConverter;
import assistant.android.batman.assistanttouch.util.PersistentStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FloatingBubbleNewTest {

    private Application app;
    private PersistentStorage prefs;

    @Before
    public void setUp() {
        TestState.reset();
        app = RuntimeEnvironment.getApplication();
        prefs = PersistentStorage.getInstance(app);
        // With "1" stored, onStartCommand makes the bubble visible; tests that need the bubble off
        // overwrite this value.
        prefs.putString("ASSITIVE_TOUCH_STATUS", "1");
    }

    private FloatingBubbleNew start(Intent intent) {
        // create runs onCreate, which adds the view, and startCommand(0, 1) then runs
        // onStartCommand with flags 0 and start id 1.
        return Robolectric.buildService(FloatingBubbleNew.class, intent).create().startCommand(0, 1).get();
    }

    private static List<View> views(FloatingBubbleNew service) {
        // The shadow lists the views currently added to the window manager, so the bubble and the
        // menu overlay can be found or shown to be absent.
        ShadowWindowManagerImpl windows = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        return windows.getViews();
    }

    private static View bubble() {
        return (View) TestState.getStatic(FloatingBubbleNew.class, "bubble");
    }

    private static WindowManager.LayoutParams params() {
        // The window parameters are read back from the view, because the window manager sets them
        // on it when the view is added or updated.
        return (WindowManager.LayoutParams) bubble().getLayoutParams();
    }

    private static void touch(View view, int action, long downTime, float x, float y) {
        // All events of one gesture share the same downTime, which the GestureDetector uses to
        // treat them as a single gesture.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void tap(View view) {
        long down = SystemClock.uptimeMillis();
        // A down and an up at the same point with nothing in between count as a single tap for the
        // GestureDetector.
        touch(view, MotionEvent.ACTION_DOWN, down, 5, 5);
        touch(view, MotionEvent.ACTION_UP, down, 5, 5);
    }

    private static void drag(View view) {
        long down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, down, 5, 5);
        // A move of 100 and 200 pixels exceeds the touch slop, so onScroll fires, and with raw
        // coordinates the expected offset is exactly (100, 200).
        touch(view, MotionEvent.ACTION_MOVE, down, 105, 205);
        touch(view, MotionEvent.ACTION_UP, down, 105, 205);
    }

    /**
     * Returns null when no menu window is currently added.
     */
    private static QuickActionOverlayView overlay(List<View> views) {
        for (View view : views) {
            if (view instanceof QuickActionOverlayView) return (QuickActionOverlayView) view;
        }
        return null;
    }

    @Test
    public void dashboardStartsServiceThatAddsBubbleWithSavedLook() {
        // Starting from "0" lets the click on bubble_on turn the bubble on, the way a user would.
        prefs.putString("ASSITIVE_TOUCH_STATUS", "0");
        prefs.putInt("SIZE", 60);
        prefs.putInt("BUBBLE_COLOR_VALUE", 0xFF00FF00);
        prefs.putFloat("BUBBLE_ALPHA_VALUE", 0.7f);
        // Makes Settings.canDrawOverlays return true for this test.
        ShadowSettings.setCanDrawOverlays(true);
        DashboardNew dashboard = Robolectric.buildActivity(DashboardNew.class).setup().get();
        dashboard.findViewById(R.id.bubble_on).performClick();
        // Robolectric records started service intents without running them, so the test starts the
        // service itself with the recorded intent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FloatingBubbleNew.class.getName(), started.getComponent().getClassName());

        FloatingBubbleNew service = start(started);
        View bubble = bubble();
        assertTrue(views(service).contains(bubble));
        assertEquals(0.7f, bubble.getAlpha(), 0f);
        // setColorFilter(int) creates a SRC_ATOP PorterDuffColorFilter, so the assertion compares
        // both the colour and the mode.
        assertEquals(new PorterDuffColorFilter(0xFF00FF00, PorterDuff.Mode.SRC_ATOP), ((ImageView) bubble).getColorFilter());
        // The window width is the converted SIZE that refreshBubble set, not the raw value 60.
        assertEquals(DensityConverter.pxToDp(60), params().width);
    }

    @Test
    public void tapOpensMenuInPlaceOfBubbleAndOutsideTouchBringsBubbleBack() {
        // Stores the default items so that the menu has cells to show.
        new TouchItemStore(app).saveDefaults();
        FloatingBubbleNew service = start(null);
        tap(bubble());
        shadowOf(getMainLooper()).idle();

        assertEquals(View.GONE, bubble().getVisibility());
        QuickActionOverlayView menu = overlay(views(service));
        GridView grid = menu.findViewById(R.id.new_launcher_grid);
        // With the default items the grid holds nine cells, and the cell at index 7 carries the
        // HOME action.
        assertEquals(9, grid.getAdapter().getCount());
        assertEquals("HOME", ((ActionItem) grid.getAdapter().getItem(7)).getAction());

        // A touch at (1, 1) on the overlay closes the menu; the bubble turning VISIBLE again shows
        // that the BubbleListener callback ran.
        touch(menu, MotionEvent.ACTION_DOWN, SystemClock.uptimeMillis(), 1, 1);
        assertNull(overlay(views(service)));
        assertEquals(View.VISIBLE, bubble().getVisibility());
    }

    @Test
    public void dragMovesBubbleUnlessLocationFixed() {
        start(null);
        // Set after the service started; this still takes effect because onScroll reads the
        // setting on every scroll.
        prefs.putBoolean("LOCATION_FIXED", true);
        drag(bubble());
        // The position is still the (0, 0) that the LayoutParams constructor leaves, so the fixed
        // bubble did not move.
        assertEquals(0, params().x);
        assertEquals(0, params().y);

        prefs.putBoolean("LOCATION_FIXED", false);
        drag(bubble());
        // The raw move of (100, 200) from the down point is added to the starting position of (0,
        // 0).
        assertEquals(100, params().x);
        assertEquals(200, params().y);
    }

    @Test
    public void withLongTapOnlyLongPressOpensMenu() {
        new TouchItemStore(app).saveDefaults();
        prefs.putBoolean("LONG_TAP", true);
        FloatingBubbleNew service = start(null);
        tap(bubble());
        shadowOf(getMainLooper()).idle();
        assertEquals(View.VISIBLE, bubble().getVisibility());
        assertNull(overlay(views(service)));

        long down = SystemClock.uptimeMillis();
        touch(bubble(), MotionEvent.ACTION_DOWN, down, 5, 5);
        // idleFor advances the clock past the long-press timeout, so the GestureDetector's delayed
        // message fires onLongPress while the finger is still down.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        assertEquals(View.GONE, bubble().getVisibility());
        assertTrue(overlay(views(service)) != null);
    }

    @Test
    public void packageReplacedStartsBubbleOnlyWhenItWasOn() {
        // Robolectric registers manifest receivers by action only, so the broadcast has no data.
        Intent replaced = new Intent(Intent.ACTION_PACKAGE_REPLACED);
        // With status "0", the replaced broadcast must not start the service.
        prefs.putString("ASSITIVE_TOUCH_STATUS", "0");
        app.sendBroadcast(replaced);
        shadowOf(getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());

        prefs.putString("ASSITIVE_TOUCH_STATUS", "1");
        // ACTION_PACKAGE_ADDED is delivered straight to the receiver; even with status "1" it
        // starts no service, so only the replaced action leads to a start.
        new AssitiveTouchUpdateReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED));
        assertNull(shadowOf(app).getNextStartedService());
        app.sendBroadcast(replaced);
        shadowOf(getMainLooper()).idle();
        assertEquals(FloatingBubbleNew.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
