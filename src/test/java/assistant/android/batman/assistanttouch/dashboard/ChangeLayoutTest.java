/*
 * Exercises the launcher-layout editor. It covers paging the action grid with the arrows and
 * replacing a cell through the icon dialog, with the change kept per stage in TouchItemStore. It
 * also covers the storage-permission wait for a screenshot pick and bringing the icon dialog back
 * after the activity is recreated. The colour and alpha previews are tested with their save, back
 * and up handling. setUp saves the default items before it builds the activity so the grid has
 * known entries, and it keeps the controller for later lifecycle calls. pick opens the dialog by
 * clicking a grid cell, and choose then finds an action in the dialog and clicks it. cell reads
 * what the adapter shows, and stored reads what the store holds.
 */
package assistant.android.batman.assistanttouch.dashboard;

import android.Manifest;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.SeekBar;

import assistant.android.batman.assistanttouch.R;
import assistant.android.batman.assistanttouch.TestState;
import assistant.android.batman.assistanttouch.database.TouchItemStore;
import assistant.android.batman.assistanttouch.dialog.DisplayAllIconsDialog;
import assistant.android.batman.assistanttouch.model.ActionItem;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import static android.os.Looper.getMainLooper;
import static assistant.android.batman.assistanttouch.dashboard.ChangeBubbleTest.touch;
import static assistant.android.batman.assistanttouch.dashboard.ChangeBubbleTest.confirmDialog;
import static assistant.android.batman.assistanttouch.dashboard.ChangeBubbleTest.slideLeft;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChangeLayoutTest {

    private ActivityController<ChangeLayout> controller;
    private ChangeLayout activity;
    private GridView grid;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        TestState.reset();
        // Defaults are written before the activity is built so the grid loads them: stage 0 starts
        // with CUSTOM and holds RINGER at position 1.
        new TouchItemStore(RuntimeEnvironment.getApplication()).saveDefaults();
        // The controller is kept so tests can later pause the activity or save its instance state.
        controller = Robolectric.buildActivity(ChangeLayout.class).setup();
        activity = controller.get();
        shadowOf(getMainLooper()).idle();
        grid = activity.findViewById(R.id.launcher_grid1);
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    private String cell(int position) {
        // Reads from the adapter of the page currently shown, which the arrow buttons swap.
        return ((ActionItem) grid.getAdapter().getItem(position)).getAction();
    }

    private String stored(String stage, int position) {
        // Loads a fresh list from the store on every call, so it sees only what was saved and not
        // the adapter's copy; page 0 maps to stage "0" and page 1 to stage "1".
        return new TouchItemStore(activity).loadStage(stage).get(position).getAction();
    }

    private void pick(int position, String action) {
        // The grid click opens DisplayAllIconsDialog; idling lets the fragment transaction commit
        // before choose looks the dialog up.
        grid.performItemClick(null, position, 0);
        shadowOf(getMainLooper()).idle();
        choose(action);
    }

    private void choose(String action) {
        DisplayAllIconsDialog dialog = (DisplayAllIconsDialog) activity.getFragmentManager().findFragmentByTag("");
        GridView options = dialog.getView().findViewById(R.id.all_options_grid);
        // The dialog must offer exactly as many options as ShortcutFactory builds for this
        // context.
        assertEquals(ShortcutFactory.buildShortcuts(activity).size(), options.getCount());
        // Linear search by action string: the first match is clicked and the method returns; if
        // nothing matches, the test fails and names the missing action.
        for (int i = 0; i < options.getCount(); i++) {
            if (action.equals(((ActionItem) options.getItemAtPosition(i)).getAction())) {
                options.performItemClick(null, i, 0);
                shadowOf(getMainLooper()).idle();
                return;
            }
        }
        fail("no " + action);
    }

    @Test
    public void dashboardRowsOpenChangeLayout() {
        DashboardNew dashboard = Robolectric.buildActivity(DashboardNew.class).setup().get();
        for (int row : new int[]{R.id.window_setting_container, R.id.window_color_container}) {
            dashboard.findViewById(row).performClick();
            assertEquals(ChangeLayout.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void arrowsSwitchPagesAndAPickIsStoredAndShown() {
        assertEquals("CUSTOM", cell(0));
        activity.findViewById(R.id.arrow_right).performClick();
        assertEquals("WIFI", cell(0));
        // After moving right to page 1, the left arrow must be visible so the user can page back.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.arrow_left).getVisibility());

        pick(2, "LOCK");
        assertEquals("LOCK", cell(2));
        // A pick on page 1 is written to stage 1 only; stage 0's position 1 keeps its default
        // RINGER.
        assertEquals("LOCK", stored("1", 2));
        assertEquals("RINGER", stored("0", 1));

        activity.findViewById(R.id.arrow_left).performClick();
        pick(1, "HOME");
        assertEquals("HOME", cell(1));
        assertEquals("HOME", stored("0", 1));
        // The later pick on page 0 must not overwrite the earlier stage 1 entry.
        assertEquals("LOCK", stored("1", 2));
    }

    @Test
    public void screenshotPickWaitsForStoragePermission() {
        pick(1, "SCREENSHOT");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Picking SCREENSHOT asks for WRITE_EXTERNAL_STORAGE under request code 1000 and leaves
        // stage 0 unchanged until the result comes back.
        assertEquals(1000, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        assertEquals("RINGER", stored("0", 1));

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Once the permission is granted and the result is delivered with the same code 1000, the
        // pending pick is applied to both the adapter and the store.
        activity.onRequestPermissionsResult(1000, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("SCREENSHOT", cell(1));
        assertEquals("SCREENSHOT", stored("0", 1));
    }

    @Test
    public void iconDialogRestoredAfterProcessDeathStoresThePick() {
        activity.findViewById(R.id.arrow_right).performClick();
        // Opens the icon dialog for page 1, position 2, but makes no choice yet.
        grid.performItemClick(null, 2, 0);
        shadowOf(getMainLooper()).idle();
        Bundle state = new Bundle();
        // Saves the instance state while the dialog is open, then rebuilds the activity from that
        // bundle as if the process had been killed.
        controller.saveInstanceState(state);
        // Clearing DisplayAllIconsDialog's static listener mimics a new process, where static
        // fields start empty; the restored dialog must still deliver the pick to the new activity.
        TestState.setStatic(DisplayAllIconsDialog.class, "listener", null);
        // The restored activity must also remember that it was on page 1, since the pick has to
        // land in stage 1 at position 2.
        activity = Robolectric.buildActivity(ChangeLayout.class).setup(state).get();
        shadowOf(getMainLooper()).idle();
        // The grid is looked up again because the old reference belongs to the discarded activity.
        grid = activity.findViewById(R.id.launcher_grid1);
        choose("LOCK");
        assertEquals("LOCK", cell(2));
        assertEquals("LOCK", stored("1", 2));
    }

    @Test
    public void leavingWhileTheBubbleIsOffLeavesItOff() {
        // Status "0" marks the bubble as off, so pausing the activity must start no service.
        prefs.edit().putString("ASSITIVE_TOUCH_STATUS", "0").commit();
        controller.pause();
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
    }

    @Test
    public void colourPickPreviewsAndBackAsksAndSaveStoresOnlyColour() {
        int color = touch(((ViewGroup) activity.findViewById(R.id.custom_seekBar_color)).getChildAt(0));
        // The grid background must be a ColorDrawable holding exactly the touched colour.
        assertEquals(color, ((ColorDrawable) grid.getBackground()).getColor());

        activity.onBackPressed();
        confirmDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(activity.isFinishing());

        shadowOf(activity).clickMenuItem(R.id.save);
        assertEquals(color, prefs.getInt("BACK_COLOR_VALUE", 1));
        // Only the colour was edited, so save must leave BACK_ALPHA_VALUE unwritten.
        assertFalse(prefs.contains("BACK_ALPHA_VALUE"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void alphaEditPreviewsAndSaveStoresOnlyAlpha() {
        SeekBar alpha = activity.findViewById(R.id.alpha_seekBar);
        slideLeft(alpha);
        // The grid's alpha is progress / 100; for example, progress 95 is previewed and saved as
        // 0.95.
        float expected = alpha.getProgress() / 100f;
        // Makes sure the key press really lowered the value below full opacity, so the preview
        // check cannot pass on the default.
        assertTrue(expected < 1);
        assertEquals(expected, grid.getAlpha(), 0.001f);

        shadowOf(activity).clickMenuItem(R.id.save);
        assertEquals(expected, prefs.getFloat("BACK_ALPHA_VALUE", 0), 0.001f);
        assertFalse(prefs.contains("BACK_COLOR_VALUE"));
    }

    @Test
    public void upWithUnsavedAlphaAsksAndDiscardFinishesWithoutSaving() {
        slideLeft((SeekBar) activity.findViewById(R.id.alpha_seekBar));
        // The up button with an unsaved alpha must ask first rather than finish.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertFalse(activity.isFinishing());
        // On this path the positive button discards the edit: the activity finishes and no alpha
        // is stored.
        confirmDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertFalse(prefs.contains("BACK_ALPHA_VALUE"));
    }

    /**
     * Builds the shortcut list from the application context and keeps only the action strings.
     */
    private static List<String> shortcuts() {
        List<String> out = new ArrayList<>();
        for (ActionItem item : ShortcutFactory.buildShortcuts(RuntimeEnvironment.getApplication())) out.add(item.getAction());
        return out;
    }

    @Test
    public void shortcutsStartWithNoneAndOfferScreenshotButNoTorchWithoutAFlash() {
        List<String> list = shortcuts();
        // The test treats INVISIBLE, the first entry, as the "none" choice; TORCH must be absent
        // while no camera flash is reported.
        assertEquals("INVISIBLE", list.get(0));
        assertTrue(list.contains("SCREENSHOT"));
        assertFalse(list.contains("TORCH"));
    }

    @Test
    public void shortcutsOfferTorchOnAPhoneWithAFlash() {
        // The feature is set through the activity's package manager, but shortcuts() reads through
        // the application context, so the test relies on both sharing one package manager.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        assertTrue(shortcuts().contains("TORCH"));
    }
}
