/*
 * Drives the bubble-editing screen under Robolectric. It checks that colour, size and alpha edits
 * show at once on the preview bubble, and that the save menu item writes only the values that were
 * edited and then finishes. It also checks that leaving with unsaved edits opens a confirm dialog:
 * the negative button keeps the screen and the edit, and the positive button finishes without
 * saving. setUp calls TestState.reset before it builds the activity, because the later
 * assertFalse(prefs.contains(...)) checks need no key left over from an earlier test.
 * ChangeLayoutTest imports and reuses the static helpers slideLeft, touch and confirmDialog.
 */
package assistant.android.batman.assistanttouch.dashboard;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import assistant.android.batman.assistanttouch.R;
import assistant.android.batman.assistanttouch.TestState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChangeBubbleTest {

    private ChangeBubble activity;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        TestState.reset();
        activity = Robolectric.buildActivity(ChangeBubble.class).setup().get();
        // Idles the main looper so work posted during setup has run before any test touches the
        // views.
        shadowOf(getMainLooper()).idle();
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    /**
     * Sends one D-pad left key press, which the SeekBar handles by lowering its progress by one
     * key increment; callers read getProgress afterwards instead of assuming a step size.
     */
    static void slideLeft(SeekBar bar) {
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
    }

    // Returns the colour under the finger; legacy graphics (native ones have no Linux Arm build)
    // leave the strip's pixels blank.
    static int touch(View view) {
        // Picks a point one third across and halfway down, which lies inside the view for any
        // non-zero size; the same point is then read back from the drawing cache.
        int x = view.getWidth() / 3, y = view.getHeight() / 2;
        long t = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent, with no UP after it, so the picker has to react on the down
        // event for the colour to be applied.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        return view.getDrawingCache().getPixel(x, y);
    }

    static AlertDialog confirmDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Fails the calling test unless the most recently created AlertDialog exists and is still
        // showing.
        assertTrue(dialog != null && dialog.isShowing());
        return dialog;
    }

    private ImageView bubble() {
        // The preview bubble is taken to be the first child of bubble_container.
        return (ImageView) ((ViewGroup) activity.findViewById(R.id.bubble_container)).getChildAt(0);
    }

    @Test
    public void dashboardRowsOpenChangeBubble() {
        DashboardNew dashboard = Robolectric.buildActivity(DashboardNew.class).setup().get();
        for (int row : new int[]{R.id.change_layout_container, R.id.bubble_color_container}) {
            dashboard.findViewById(row).performClick();
            // getNextStartedActivity removes the intent it returns, so on the second pass of the
            // loop it sees the intent started by the second row.
            assertEquals(ChangeBubble.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void colourAndSizeEditsPreviewAndSaveOnlyThose() {
        // The colour picker is the first child of custom_seekBar_color_bubble; the colour under
        // the finger must end up on the bubble as an SRC_ATOP filter.
        int color = touch(((ViewGroup) activity.findViewById(R.id.custom_seekBar_color_bubble)).getChildAt(0));
        assertEquals(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP), bubble().getColorFilter());

        SeekBar size = activity.findViewById(R.id.seekBar_size_bubble);
        int before = bubble().getLayoutParams().width;
        slideLeft(size);
        // The saved size is 36 plus the seek bar progress; for example, progress 40 after the step
        // would be saved as 76.
        int newSize = 36 + size.getProgress();
        assertTrue(bubble().getLayoutParams().width < before);

        shadowOf(activity).clickMenuItem(R.id.save);
        assertEquals(color, prefs.getInt("BUBBLE_COLOR_VALUE", 1));
        assertEquals(newSize, prefs.getInt("SIZE", 0));
        // Alpha was never touched, so save must leave its key unwritten.
        assertFalse(prefs.contains("BUBBLE_ALPHA_VALUE"));
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void colourStripIsDrawnInPixels() {
        // Under xhdpi the density is 2, so size15dp comes to 30 pixels. The rectangle's left edge
        // matches that only if onDraw uses the dimension in pixels rather than the raw dp number
        // 15.
        Canvas canvas = new Canvas();
        new ColorPickerView(activity, null).onDraw(canvas);
        assertEquals(Math.round(activity.getResources().getDimension(R.dimen.size15dp)), shadowOf(canvas).getLastDrawnRect().left, 0);
    }

    @Test
    public void backWithUnsavedAlphaAsksAndCancelKeepsTheEdit() {
        SeekBar alpha = activity.findViewById(R.id.alpha_seekBar_bubble);
        slideLeft(alpha);
        // The bubble's alpha is (20 + progress) / 255; for example, progress 200 gives 220/255,
        // about 0.863.
        float expected = (20 + alpha.getProgress()) / 255f;
        assertEquals(expected, bubble().getAlpha(), 0.001f);

        activity.onBackPressed();
        // The negative button keeps the edit: the activity must stay open, and the pending alpha
        // must still be saved by the later save.
        confirmDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The dialog's click handling and any work it posts run only once the looper is idled.
        shadowOf(getMainLooper()).idle();
        assertFalse(activity.isFinishing());

        shadowOf(activity).clickMenuItem(R.id.save);
        assertEquals(expected, prefs.getFloat("BUBBLE_ALPHA_VALUE", 0), 0.001f);
        assertFalse(prefs.contains("SIZE"));
    }

    @Test
    public void upWithUnsavedSizeAsksAndDiscardFinishesWithoutSaving() {
        slideLeft((SeekBar) activity.findViewById(R.id.seekBar_size_bubble));
        // Stands in for the action bar up button by passing an android.R.id.home item to
        // onOptionsItemSelected; this must not finish the activity while an edit is unsaved.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertFalse(activity.isFinishing());
        // On this path the positive button discards the edit: the activity finishes and SIZE is
        // never written.
        confirmDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertFalse(prefs.contains("SIZE"));
    }
}
