/*
 * Drives the FloatingMenu overlay end to end: it opens the menu in a mode, clicks grid tiles, and
 * checks system settings, started intents, stored layouts and whether the overlay window is still
 * attached. open() initializes the menu with a close callback that counts into closed, shows it,
 * idles, and reads the static overlayView. click() builds the tile's view, performs the item click
 * and idles, so posted work has run before assertions. setUp writes the default layouts, and put()
 * then rewrites single slots in the database before a test opens the menu. shown() looks at the
 * window manager's attached views, and next() pops the application's next started activity.
 */
package assistant.android.batman.assistanttouch.overlay;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import assistant.android.batman.assistanttouch.R;
import assistant.android.batman.assistanttouch.TestState;
import assistant.android.batman.assistanttouch.dashboard.NotificationService;
import assistant.android.batman.assistanttouch.dashboard.ScreenShotActivity;
import assistant.android.batman.assistanttouch.database.SecuredAppStore;
import assistant.android.batman.assistanttouch.database.TouchItemStore;
import assistant.android.batman.assistanttouch.model.ActionItem;
import assistant.android.batman.assistanttouch.model.SecuredApp;
import assistant.android.batman.assistanttouch.util.DevicePolicyAdmin;
import assistant.android.batman.assistanttouch.util.FloatingAppsRemovedDialog;
import assistant.android.batman.assistanttouch.util.PersistentStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FloatingMenuTest {

    private Application app;
    private ContentResolver cr;
    private QuickActionOverlayView overlay;
    /**
     * Counts close-callback calls across every open in one test. It is never reset inside a test,
     * so expected counts accumulate.
     */
    private int closed;

    @Before
    public void setUp() {
        TestState.reset();
        // editingSlot is static and outlives a test; forcing it false keeps one test's slot
        // editing from carrying into the next.
        TestState.setStatic(FloatingMenu.class, "editingSlot", false);
        // AsyncTasks run on the calling thread, so background loads finish inside the click,
        // before idle returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        cr = app.getContentResolver();
        new TouchItemStore(app).saveDefaults();
    }

    @Test
    public void menuSwitchesPagesAndHomeClosesIt() {
        // In the defaults, stage 0 tile 5 is DEVICE and switches to stage 1, where WIFI is first.
        // Stage 1 tile 4 is BACK and returns, and stage 0 tile 7 is HOME, which starts the home
        // intent and closes the menu.
        GridView g = open("0");
        assertEquals(9, g.getAdapter().getCount());
        assertEquals("CUSTOM", item(g, 0).getAction());
        click(g, 5);
        assertEquals("WIFI", item(g, 0).getAction());
        click(g, 4);
        assertEquals("CUSTOM", item(g, 0).getAction());
        click(g, 7);
        Intent home = next();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertEquals(1, closed);
        assertFalse(shown());
    }

    @Test
    public void touchOutsidePanelsOrBackKeyClosesMenu() {
        open("0");
        // A centre touch must leave the menu open, while a touch at (1,1) lies outside the panels
        // and closes it.
        overlay.dispatchTouchEvent(touch(overlay.getWidth() / 2, overlay.getHeight() / 2));
        assertEquals(0, closed);
        overlay.dispatchTouchEvent(touch(1, 1));
        assertEquals(1, closed);
        assertFalse(shown());

        open("0");
        // Back closes only on ACTION_UP; the menu is still shown after the down event.
        overlay.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(shown());
        overlay.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(2, closed);
        assertFalse(shown());
    }

    @Test
    public void togglesFlipStateAndTileLabel() throws Exception {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        CameraManager cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        // Camera "0" exists with the torch off, so the TORCH tile has something to switch. put
        // places TORCH at stage 1 slot 5, because no flash feature is set in this test.
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        cameras.setTorchMode("0", false);
        put("TORCH", 5, "1");
        // Starting at 5, stage 1 tile 7 (VOLUMEUP) must give 6, and tile 8 (VOLUMEDOWN) must give
        // 5 again, with the menu kept open.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);

        GridView g = open("0");
        // Stage 0 tile 1 is RINGER. Each flip toggles vibrate twice, checking the state and label
        // after each click.
        flip(g, 1, () -> audio.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE, R.string.vibrate, R.string.ringer);
        click(g, 5);
        flip(g, 0, wifi::isWifiEnabled, R.string.wifion, R.string.wifioff);
        flip(g, 1, bt::isEnabled, R.string.bluetoothon, R.string.bluetoothoff);
        flip(g, 3, () -> setting(Settings.System.ACCELEROMETER_ROTATION) == 1, R.string.autorotation, R.string.rotationlocked);
        flip(g, 5, () -> shadowOf(cameras).getTorchMode("0"), R.string.torch_on, R.string.torch_off);

        click(g, 7);
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        click(g, 8);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(shown());
        assertEquals(0, closed);
    }

    @Test
    public void closingActionsStartTheirScreens() {
        // Each row pairs an action with the expected component class name or, when the intent has
        // no component, its action.
        String[][] cases = {
                {"PHONE_SETTINGS", Settings.ACTION_SETTINGS},
                {"AIRPLANE", Settings.ACTION_AIRPLANE_MODE_SETTINGS},
                {"DATA", Settings.ACTION_DATA_ROAMING_SETTINGS},
                {"CAMERA", "android.media.action.IMAGE_CAPTURE"},
                {"LOCATION", Settings.ACTION_LOCATION_SOURCE_SETTINGS},
                {"LOCK", DevicePolicyAdmin.class.getName()},
                {"CUSTOM", FloatingAppsRemovedDialog.class.getName()},
                {"SCREENSHOT", ScreenShotActivity.class.getName()}};
        for (String[] c : cases) {
            // Stage 0 slot 2 is rewritten before each round, and the menu is opened fresh each
            // time.
            put(c[0], 2, "0");
            GridView g = open("0");
            // each opening shows the stored layout, also after CUSTOM saved a slot
            assertEquals(c[0], item(g, 2).getAction());
            click(g, 2);
            Intent started = next();
            assertEquals(c[0], c[1], started.getComponent() != null ? started.getComponent().getClassName() : started.getAction());
            assertFalse(c[0], shown());
            String stored = new TouchItemStore(app).loadStage("0").get(2).getAction();
            // CUSTOM leaves its slot set to INVISIBLE after starting the dialog; every other
            // action keeps its slot.
            assertEquals(c[0].equals("CUSTOM") ? "INVISIBLE" : c[0], stored);
        }
        // Seven of the eight cases go through the close callback; the expected count encodes that.
        assertEquals(cases.length - 1, closed);
    }

    @Test
    public void lockLocksScreenWhenAdminIsActive() {
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // With this receiver active as admin, LOCK (stage 0 tile 4) locks the keyguard directly
        // and starts no activity.
        shadowOf(dpm).setActiveAdmin(new ComponentName(app, DevicePolicyAdmin.MyDevicePolicyReceiver.class));
        click(open("0"), 4);
        assertTrue(((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());
        assertNull(next());
        assertFalse(shown());
    }

    @Test
    public void accessibilityActionsUseServiceOrOpenItsSettings() {
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        info.setComponentName(new ComponentName(app, NotificationService.class));
        // First pass: NotificationService is not enabled, and each action opens accessibility
        // settings. Second pass: it is listed as enabled, the flag turns true, and no activity
        // starts.
        for (boolean enabled : new boolean[]{false, true}) {
            if (enabled) {
                AccessibilityManager am = (AccessibilityManager) app.getSystemService(Context.ACCESSIBILITY_SERVICE);
                shadowOf(am).setEnabledAccessibilityServiceList(Collections.singletonList(info));
            }
            for (String action : new String[]{"RECENT", "POWER_OFF", "NOTIFICATION", "APP_BACK"}) {
                // Cleared before each click, so the assertion reflects only this action's own
                // check.
                FloatingMenu.accessibilityEnabled = false;
                put(action, 2, "0");
                click(open("0"), 2);
                // A one-second idle lets work the action posts with a delay run before checking.
                shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
                Intent started = next();
                assertEquals(action, enabled, FloatingMenu.accessibilityEnabled);
                assertEquals(action, enabled ? null : Settings.ACTION_ACCESSIBILITY_SETTINGS,
                        started == null ? null : started.getAction());
                assertFalse(action, shown());
            }
        }
    }

    @Test
    public void menuWindowIsAnOverlayThatTakesTouches() {
        open("0");
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, ((WindowManager.LayoutParams) overlay.getLayoutParams()).type);
    }

    @Test
    public void hotspotTapKeepsMenuUsable() {
        put("HOTSPOT", 2, "0");
        GridView g = open("0");
        click(g, 2);
        assertTrue(shown());
        assertEquals("HOTSPOT", item(g, 2).getAction());
    }

    @Test
    public void favouriteSlotStoresPickedAppAndLaunchesIt() {
        // Both packages are installed, but only the first gets a launcher activity, so app lists
        // that need one skip the second.
        install("com.example.fav", true);
        install("com.example.plain", false);
        GridView g = open("0");
        // Stage 0 tile 3 is FAVORITE, which swaps the grid to a nine-slot favourites page.
        click(g, 3);
        assertEquals(9, g.getAdapter().getCount());
        assertEquals(3, item(g, 4).getType());
        assertEquals(1, item(g, 0).getType());

        // Slot 0 opens the app grid and hides the page grid; the non-launchable package is not
        // listed.
        click(g, 0);
        GridView apps = overlay.findViewById(R.id.all_apps_grid);
        assertEquals(View.GONE, g.getVisibility());
        assertEquals(-1, indexOf(apps, "com.example.plain"));
        pick(apps, "com.example.fav", 4);

        // The stored position 0 matches the slot that was clicked, and the page shows the picked
        // app there once the grid is visible again.
        SecuredApp stored = new SecuredAppStore(app).getAll().get(0);
        assertEquals("com.example.fav", stored.getPackageName());
        assertEquals(0, stored.getPosition());
        assertEquals(View.VISIBLE, g.getVisibility());
        assertEquals("com.example.fav", item(g, 0).getApp().getPackageName());

        click(g, 0);
        assertEquals("com.example.fav", next().getComponent().getPackageName());
        assertFalse(shown());
    }

    @Test
    public void longPressOnFavouriteReplacesIt() {
        install("com.example.a", true);
        install("com.example.b", true);
        new SecuredAppStore(app).store(new SecuredApp("A", "com.example.a", 0, null));
        // Mode "2" opens straight onto the favourites page, already filled from the stored app.
        GridView g = open("2");
        assertEquals("com.example.a", item(g, 0).getApp().getPackageName());

        // A long press on slot 0 opens the app list. Picking replaces the stored app without
        // launching anything, which is why next() is null.
        g.getOnItemLongClickListener().onItemLongClick(g, null, 0, 0);
        idle();
        pick(overlay.findViewById(R.id.all_apps_grid), "com.example.b", 4);
        assertNull(next());
        assertEquals("com.example.b", item(g, 0).getApp().getPackageName());
    }

    @Test
    public void appsActionListsAppsToLaunch() {
        install("com.example.fav", true);
        put("APPS", 2, "0");
        click(open("0"), 2);
        // In this list the launchable app has type 2, and clicking it launches it and closes the
        // menu.
        pick(overlay.findViewById(R.id.all_apps_grid), "com.example.fav", 2);
        assertEquals("com.example.fav", next().getComponent().getPackageName());
        assertFalse(shown());
    }

    @Test
    public void menuClosedWhileAppsLoadStaysClosed() {
        put("APPS", 2, "0");
        GridView g = open("0");
        // The click is made without idling, so the app load is still pending when back closes the
        // menu. The later idle runs the load, and the menu must stay closed with a single close.
        g.performItemClick(null, 2, 2);
        overlay.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        assertEquals(1, closed);
        assertFalse(shown());
    }

    @Test
    public void appListBackKeepsThePageWorking() {
        // APPS sits at stage 1 slot 5. The first click on tile 5 is DEVICE and moves to stage 1;
        // the second opens the app list.
        put("APPS", 5, "1");
        GridView g = open("0");
        click(g, 5);
        click(g, 5);
        overlay.findViewById(R.id.all_apps_back).performClick();
        assertEquals(View.VISIBLE, g.getVisibility());
        click(g, 0);
        // After leaving the list, the WIFI tile still toggles, and the stage keeps APPS at slot 5.
        assertEquals(app.getString(R.string.wifioff), item(g, 0).getLabel());
        assertEquals("APPS", item(g, 5).getAction());
    }

    @Test
    public void brightnessPanelWritesSettingsAndReturnsToDevicePage() {
        // The stored brightness of 50 seeds the SeekBar. Moving the bar to 200 writes straight to
        // the setting.
        Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS, 50);
        GridView g = open("0");
        click(g, 5);
        click(g, 2);
        View panel = overlay.findViewById(R.id.brightnesslayout);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(View.GONE, g.getVisibility());
        SeekBar brightness = overlay.findViewById(R.id.brightness);
        assertEquals(50, brightness.getProgress());
        brightness.setProgress(200);
        assertEquals(200, setting(Settings.System.SCREEN_BRIGHTNESS));

        overlay.findViewById(R.id.brightnessback).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(View.VISIBLE, g.getVisibility());
        assertEquals("WIFI", item(g, 0).getAction());

        // Reopening the panel and ticking auto stores the automatic mode and closes the menu.
        click(g, 2);
        ((CheckBox) overlay.findViewById(R.id.autocheck)).performClick();
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, setting(Settings.System.SCREEN_BRIGHTNESS_MODE));
        assertFalse(shown());
    }

    @Test
    public void brightnessOpeningBackLeavesHomeTogglesWorking() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Mode "3" opens on the panel with brightnessback; its back leads to stage 0, where tile 1
        // must still toggle the ringer.
        GridView g = open("3");
        overlay.findViewById(R.id.brightnessback).performClick();
        flip(g, 1, () -> audio.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE, R.string.vibrate, R.string.ringer);
    }

    @Test
    public void sleepBarMapsEachStepToItsTimeoutAndLabel() {
        // Bar steps 0 to 6 map to these timeouts and labels in order. A stored 60000 must show
        // step 2 and min1; moving to step 3 writes 120000. The last round wraps from step 6 to
        // step 0, which is 15000.
        int[] ms = {15000, 30000, 60000, 120000, 300000, 600000, 1800000};
        int[] labels = {R.string.sec15, R.string.sec30, R.string.min1, R.string.min2, R.string.min5, R.string.min10, R.string.min30};
        for (int i = 0; i < ms.length; i++) {
            Settings.System.putInt(cr, Settings.System.SCREEN_OFF_TIMEOUT, ms[i]);
            open("3");
            SeekBar bar = overlay.findViewById(R.id.sleeptime);
            TextView label = overlay.findViewById(R.id.sleeptimedisplay);
            assertEquals(i, bar.getProgress());
            assertEquals(app.getString(labels[i]), label.getText().toString());

            int j = (i + 1) % ms.length;
            bar.setProgress(j);
            assertEquals(ms[j], setting(Settings.System.SCREEN_OFF_TIMEOUT));
            assertEquals(app.getString(labels[j]), label.getText().toString());
            // Back closes the menu before the next round reopens it.
            overlay.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
    }

    /**
     * Clicks twice, so the state ends where it started. After each click the state must be
     * inverted and the label must name the new state: on before means offLabel after.
     */
    private void flip(GridView g, int pos, BooleanSupplier state, int onLabel, int offLabel) {
        for (int i = 0; i < 2; i++) {
            boolean before = state.getAsBoolean();
            click(g, pos);
            assertEquals(!before, state.getAsBoolean());
            assertEquals(app.getString(before ? offLabel : onLabel), item(g, pos).getLabel());
        }
    }

    private GridView open(String mode) {
        // Each open re-initializes the menu with a fresh callback, but all callbacks increment the
        // same closed counter.
        FloatingMenu.initialize(app, mode, () -> closed++, PersistentStorage.getInstance(app));
        FloatingMenu.showMenu();
        idle();
        overlay = (QuickActionOverlayView) TestState.getStatic(FloatingMenu.class, "overlayView");
        return overlay.findViewById(R.id.new_launcher_grid);
    }

    private void put(String action, int pos, String stage) {
        // Writes only the action into a slot, through a new store, so the value is in the database
        // the next open reads.
        new TouchItemStore(app).updateItem(new ActionItem.Builder(null, true, 0, action).position(pos).stage(stage).build());
    }

    /**
     * Installs a package whose label is its own name and gives it an icon. Launchable packages
     * also get a MAIN/LAUNCHER activity, so launcher queries find them.
     */
    private void install(String pkg, boolean launchable) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).setApplicationIcon(pkg, new ColorDrawable());
        if (launchable) {
            ComponentName main = new ComponentName(pkg, pkg + ".Main");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
        }
    }

    /**
     * Linear search over the adapter; returns -1 when the package is not listed.
     */
    private static int indexOf(GridView apps, String pkg) {
        for (int i = 0; i < apps.getAdapter().getCount(); i++) {
            if (pkg.equals(item(apps, i).getApp().getPackageName())) {
                return i;
            }
        }
        return -1;
    }

    private static void pick(GridView apps, String pkg, int type) {
        int i = indexOf(apps, pkg);
        // Checks the item type before clicking, so a pick fails on the wrong kind of entry.
        assertEquals(type, item(apps, i).getType());
        click(apps, i);
    }

    private int setting(String name) {
        return Settings.System.getInt(cr, name, -1);
    }

    private boolean shown() {
        // Shown means the overlay is still among the views attached to the window manager.
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews().contains(overlay);
    }

    private Intent next() {
        // Pops the next started activity, or null when none is left.
        return shadowOf(app).getNextStartedActivity();
    }

    private static ActionItem item(AdapterView<?> g, int pos) {
        return (ActionItem) g.getAdapter().getItem(pos);
    }

    private static void click(GridView g, int pos) {
        // getView builds a real tile view for the click, and the idle then runs what the click
        // posted.
        g.performItemClick(g.getAdapter().getView(pos, null, g), pos, pos);
        idle();
    }

    private static MotionEvent touch(int x, int y) {
        // A single ACTION_DOWN at (x, y) with zero down time, event time and meta state.
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0);
    }

    private static void idle() {
        shadowOf(getMainLooper()).idle();
    }
}
