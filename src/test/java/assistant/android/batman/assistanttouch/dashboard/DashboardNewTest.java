package assistant.android.batman.assistanttouch.dashboard;

import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;

import assistant.android.batman.assistanttouch.R;
import assistant.android.batman.assistanttouch.TestState;
import assistant.android.batman.assistanttouch.database.TouchItemStore;
import assistant.android.batman.assistanttouch.model.ActionItem;
import assistant.android.batman.assistanttouch.util.PersistentStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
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

        assertTrue(PersistentStorage.getInstance(activity).getBoolean2("DB_INITIALIZED", false));
        ArrayList<ActionItem> stage0 = new TouchItemStore(activity).loadStage("0");
        assertEquals(9, stage0.size());
        assertEquals("CUSTOM", stage0.get(0).getAction());
        assertEquals(activity.getString(R.string.home), stage0.get(7).getLabel());

        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("AccessUsageActivity");
        dialog.getView().findViewById(R.id.access_usuage_ok).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, next.getAction());
    }
}
