/*
 * Checks the DevicePolicyAdmin screen and its MyDevicePolicyReceiver under Robolectric. Button
 * tests build a fresh activity per click and require it to finish. Broadcast tests send admin
 * intents straight to the receiver component, then drain the main looper before reading the latest
 * toast and the keyguard's locked state.
 */
package assistant.android.batman.assistanttouch.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import assistant.android.batman.assistanttouch.R;
import assistant.android.batman.assistanttouch.TestState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DevicePolicyAdminTest {

    private Application app;
    private ComponentName admin;

    @Before
    public void setUp() {
        TestState.reset();
        app = RuntimeEnvironment.getApplication();
        // Both the wizard intent and the broadcasts must carry this exact component, and equals
        // compares package and class name.
        admin = new ComponentName(app, DevicePolicyAdmin.MyDevicePolicyReceiver.class);
    }

    private DevicePolicyAdmin clickOnNewScreen(int button) {
        // setup() runs create, start and resume, so the buttons exist before the click; a new
        // activity per call keeps two clicks in one test from sharing a finished instance.
        DevicePolicyAdmin activity = Robolectric.buildActivity(DevicePolicyAdmin.class).setup().get();
        activity.findViewById(button).performClick();
        assertTrue(activity.isFinishing());
        return activity;
    }

    @Test
    public void yesOpensAdminWizardForReceiverNoOnlyFinishes() {
        Intent wizard = shadowOf(clickOnNewScreen(R.id.yes)).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, wizard.getAction());
        assertEquals(admin, wizard.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        // getNextStartedActivity gives null when nothing was started, which is what the no branch
        // must show.
        assertNull(shadowOf(clickOnNewScreen(R.id.no)).getNextStartedActivity());
    }

    private DevicePolicyManager dpm() {
        return (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    private KeyguardManager keyguard() {
        return (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
    }

    private void deliver(String action) {
        // The explicit component reaches the receiver without intent filters; delivery is posted
        // to the main looper, so without idle() onReceive would not have run before the asserts.
        app.sendBroadcast(new Intent(action).setComponent(admin));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void enabledAdminToastsAndLocks() {
        // Only with this active admin is the device expected locked; the next test omits it and
        // expects it unlocked.
        shadowOf(dpm()).setActiveAdmin(admin);
        deliver(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED);
        assertEquals(app.getString(R.string.device_admin_is_now_enabled), ShadowToast.getTextOfLatestToast());
        assertTrue(keyguard().isDeviceLocked());
    }

    @Test
    public void enabledWithoutActiveAdminOnlyToastsAndDisabledToasts() {
        deliver(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED);
        assertEquals(app.getString(R.string.device_admin_is_now_enabled), ShadowToast.getTextOfLatestToast());
        assertFalse(keyguard().isDeviceLocked());
        deliver(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED);
        assertEquals(app.getString(R.string.device_admin_disabled), ShadowToast.getTextOfLatestToast());
    }
}
