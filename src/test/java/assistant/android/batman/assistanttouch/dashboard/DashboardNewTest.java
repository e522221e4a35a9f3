/*
 * Covers the main dashboard. It checks the defaults stored on first launch and the
 * overlay-permission prompt. It checks the bubble on/off row and its effect on the floating
 * bubble, the dependent controls and the ongoing notification. It also checks the fixed-position
 * and long-tap rows, the notification checkbox, the uninstall menu item and the companion-app
 * link. Settings are kept in PersistentStorage, which tests seed and read directly. dashboard()
 * grants overlay drawing before building the activity, while the first test builds it without that
 * grant and so gets the permission prompt. TestState.reset runs before each test so that neither
 * storage nor the bubble service's static fields carry over.
 */
package assistant.android.batman.assistanttouch.dashboard;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Switch;
import android.widget.TextView;

import assistant.android.batman.assistanttouch.R;
import assistant.android.batman.assistanttouch.TestState;
import assistant.android.batman.assistanttouch.bubble.FloatingBubbleNew;
import assistant.android.batman.assistanttouch.database.TouchItemStore;
import assistant.android.batman.assistanttouch.model.ActionItem;
import assistant.android.batman.assistanttouch.util.DevicePolicyAdmin;
import assistant.android.batman.assistanttouch.util.PersistentStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DashboardNewTest {

    @Before
    public void setUp() {
        TestState.reset();
    }

    @Test
    public void firstStartStoresDefaultsAndAsksForOverlayPermission() {
        DashboardNew activity = Robolectric.buildActivity(DashboardNew.class).setup().get();
        shadowOf(getMainLooper()).idle();

        // DB_INITIALIZED records that the defaults were written: stage 0 holds nine items, with
        // CUSTOM first and the localised home label at index 7.
        assertTrue(PersistentStorage.getInstance(activity).getBoolean("DB_INITIALIZED", false));
        ArrayList<ActionItem> stage0 = new TouchItemStore(activity).loadStage("0");
        assertEquals(9, stage0.size());
        assertEquals("CUSTOM", stage0.get(0).getAction());
        assertEquals(activity.getString(R.string.home), stage0.get(7).getLabel());

        // The overlay-permission explanation is a support DialogFragment tagged
        // AccessUsageActivity; its OK button must start the system overlay-permission settings
        // screen.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("AccessUsageActivity");
        dialog.getView().findViewById(R.id.access_usuage_ok).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, next.getAction());
    }

    private DashboardNew dashboard() {
        // Overlay drawing is granted before the activity is built, so the dashboard starts past
        // the permission prompt.
        ShadowSettings.setCanDrawOverlays(true);
        DashboardNew activity = Robolectric.buildActivity(DashboardNew.class).setup().get();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    private static ShadowNotificationManager notifications(Context context) {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static boolean flag(Context context, String key) {
        // A missing key reads as false.
        return PersistentStorage.getInstance(context).getBoolean(key, false);
    }

    @Test
    public void bubbleOnTapTogglesStatusBubbleTogglesAndNotification() {
        // Starting the bubble service first creates its static bubble view and its notification,
        // so the dashboard's toggle has something to hide and show.
        Robolectric.buildService(FloatingBubbleNew.class).create().startCommand(0, 1);
        // Reads the service's static bubble field, since the test holds no reference to the view.
        View bubble = (View) TestState.getStatic(FloatingBubbleNew.class, "bubble");
        DashboardNew activity = dashboard();
        PersistentStorage prefs = PersistentStorage.getInstance(activity);
        // These three controls are enabled only while the bubble is on.
        View[] toggles = {activity.findViewById(R.id.fixedswitch), activity.findViewById(R.id.longswitch),
                activity.findViewById(R.id.assistantStatus)};
        // The running service has posted one notification before any click.
        assertEquals(1, notifications(activity).size());

        // Turning off stores "0", hides the bubble, shows the off label, disables the dependent
        // controls and removes the notification.
        activity.findViewById(R.id.bubble_on).performClick();
        assertEquals("0", prefs.getString("ASSITIVE_TOUCH_STATUS"));
        assertEquals(View.GONE, bubble.getVisibility());
        assertEquals(activity.getString(R.string.off), ((TextView) activity.findViewById(R.id.tv_switch)).getText().toString());
        for (View toggle : toggles) assertFalse(toggle.isEnabled());
        assertEquals(0, notifications(activity).size());

        activity.findViewById(R.id.bubble_on).performClick();
        // Turning back on needs a looper idle before the bubble and its notification are checked
        // again.
        shadowOf(getMainLooper()).idle();
        assertEquals("1", prefs.getString("ASSITIVE_TOUCH_STATUS"));
        assertEquals(View.VISIBLE, bubble.getVisibility());
        for (View toggle : toggles) assertTrue(toggle.isEnabled());
        assertEquals(1, notifications(activity).size());

        // Once the notification checkbox is unticked, an off-and-on cycle must bring the bubble
        // back without a notification.
        activity.findViewById(R.id.assistantStatus).performClick();
        activity.findViewById(R.id.bubble_on).performClick();
        activity.findViewById(R.id.bubble_on).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(0, notifications(activity).size());
    }

    @Test
    public void eachStringKeyReadsItsOwnValue() {
        PersistentStorage prefs = PersistentStorage.getInstance(RuntimeEnvironment.getApplication());
        // Two keys are written side by side; PersistentStorage.getString must return each key's
        // own value, which shows it reads the default SharedPreferences by key.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("ASSITIVE_TOUCH_STATUS", "1").putString("OTHER", "2").commit();
        assertEquals("1", prefs.getString("ASSITIVE_TOUCH_STATUS"));
        assertEquals("2", prefs.getString("OTHER"));
    }

    @Test
    public void fixedRowAndSwitchStoreLocationFixed() {
        DashboardNew activity = dashboard();
        Switch fixed = activity.findViewById(R.id.fixedswitch);
        // A row click turns LOCATION_FIXED on and checks the switch; clicking the switch itself
        // then turns it off again.
        activity.findViewById(R.id.fixed_container).performClick();
        assertTrue(fixed.isChecked());
        assertTrue(flag(activity, "LOCATION_FIXED"));
        fixed.performClick();
        assertFalse(flag(activity, "LOCATION_FIXED"));
    }

    @Test
    public void longTapRowAndSwitchStoreLongTap() {
        DashboardNew activity = dashboard();
        Switch longTap = activity.findViewById(R.id.longswitch);
        // A row click turns LONG_TAP on and checks the switch; clicking the switch itself then
        // turns it off again.
        activity.findViewById(R.id.longtap_container).performClick();
        assertTrue(longTap.isChecked());
        assertTrue(flag(activity, "LONG_TAP"));
        longTap.performClick();
        assertFalse(flag(activity, "LONG_TAP"));
    }

    @Test
    public void rowsOfDisabledSwitchesTurnTheirOptionOff() {
        PersistentStorage prefs = PersistentStorage.getInstance(RuntimeEnvironment.getApplication());
        // Seeded before the activity is built: the bubble is off, which disables the switches,
        // while both options are stored as on.
        prefs.putString("ASSITIVE_TOUCH_STATUS", "0");
        prefs.putBoolean("LOCATION_FIXED", true);
        prefs.putBoolean("LONG_TAP", true);
        DashboardNew activity = dashboard();
        assertTrue(((Switch) activity.findViewById(R.id.fixedswitch)).isChecked());
        // The rows still respond while their switches are disabled, and a row click turns its
        // option off.
        activity.findViewById(R.id.fixed_container).performClick();
        activity.findViewById(R.id.longtap_container).performClick();
        assertFalse(flag(activity, "LOCATION_FIXED"));
        assertFalse(flag(activity, "LONG_TAP"));
    }

    @Test
    public void notificationCheckboxStoresChoiceAndShowsOrRemovesNotification() {
        DashboardNew activity = dashboard();
        CheckBox check = activity.findViewById(R.id.assistantStatus);
        // The checkbox starts ticked with no value seeded.
        assertTrue(check.isChecked());
        check.performClick();
        // getBooleanOrTrue is used because the key can be missing, and a missing key is read as
        // shown.
        assertFalse(PersistentStorage.getInstance(activity).getBooleanOrTrue("SHOW_NOTIFICATION_STATUS"));
        assertEquals(0, notifications(activity).size());
        check.performClick();
        assertTrue(PersistentStorage.getInstance(activity).getBooleanOrTrue("SHOW_NOTIFICATION_STATUS"));
        // Re-ticking posts notification id 1 as an ongoing event, which the user cannot swipe
        // away.
        assertTrue((notifications(activity).getNotification(1).flags & Notification.FLAG_ONGOING_EVENT) != 0);
    }

    @Test
    public void uninstallDropsDeviceAdminAndStartsDeleteIntent() {
        DashboardNew activity = dashboard();
        DevicePolicyManager dpm = (DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(activity, DevicePolicyAdmin.MyDevicePolicyReceiver.class);
        // Makes the app an active device admin, because Android will not uninstall an app whose
        // device admin is active; the menu item must remove the admin before it starts the delete
        // intent.
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(activity).clickMenuItem(R.id.uninstallLayout);
        assertFalse(dpm.isAdminActive(admin));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, next.getAction());
        // The delete intent names this package through a package: URI.
        assertEquals("package:" + activity.getPackageName(), next.getDataString());
    }

    @Test
    public void companionTitleOpensMarketOrFallsBackToWebPage() {
        DashboardNew activity = dashboard();
        activity.findViewById(R.id.floating_apps_title).performClick();
        // While activity checks are off, any intent counts as started, so the first click records
        // the market-scheme intent.
        assertEquals("market", shadowOf(activity).getNextStartedActivity().getData().getScheme());

        Application app = RuntimeEnvironment.getApplication();
        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=com.example.companionapp"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        // Registers a resolving activity for the web intent only, so the market intent still has
        // no handler.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        // With checks on, starting an intent that nothing resolves fails, so the second click must
        // fall back to the web intent.
        shadowOf(app).checkActivities(true);
        activity.findViewById(R.id.floating_apps_title).performClick();
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }
}
