/*
 * Exercises TouchItemStore: it writes the default layouts, reads stages "0" and "1" with labels
 * and icons filled in from resources, replaces single slots, and opens at a raised version.
 * Reading through a fresh store shows what was persisted. Reusing one store shows its per-stage
 * cache: loadStage returns the same list object, and updateItem changes that list in place.
 */
package assistant.android.batman.assistanttouch.database;

import android.app.Application;
import android.content.pm.PackageManager;

import assistant.android.batman.assistanttouch.R;
import assistant.android.batman.assistanttouch.TestState;
import assistant.android.batman.assistanttouch.model.ActionItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TouchItemStoreTest {

    private Application app;

    @Before
    public void setUp() {
        // Starts every test from an empty state, so saveDefaults writes into nothing left over
        // from earlier tests.
        TestState.reset();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Reduces items to their action strings, so a whole stage compares as one ordered list.
     */
    private static List<String> actions(List<ActionItem> items) {
        List<String> out = new ArrayList<>();
        for (ActionItem item : items) out.add(item.getAction());
        return out;
    }

    @Test
    public void defaultsComeBackWithTheirLabelsAndIcons() {
        // With the flash feature reported, stage 1 slot 5 defaults to TORCH. The update test does
        // not set it, and the same slot holds PHONE_SETTINGS there.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        new TouchItemStore(app).saveDefaults();

        TouchItemStore store = new TouchItemStore(app);
        ArrayList<ActionItem> stage0 = store.loadStage("0");
        assertEquals(Arrays.asList("CUSTOM", "RINGER", "INVISIBLE", "FAVORITE", "LOCK", "DEVICE", "INVISIBLE", "HOME", "INVISIBLE"), actions(stage0));
        assertEquals(app.getString(R.string.lock), stage0.get(4).getLabel());
        assertEquals(R.drawable.ic_lock_black_24dp, stage0.get(4).getIconResId());
        assertEquals(app.getString(R.string.floating_apps), stage0.get(0).getLabel());

        ArrayList<ActionItem> stage1 = store.loadStage("1");
        assertEquals(Arrays.asList("WIFI", "BLUETOOTH", "BRIGHTNESS", "ROTATION", "BACK", "TORCH", "LOCATION", "VOLUMEUP", "VOLUMEDOWN"), actions(stage1));
        assertEquals(app.getString(R.string.wifion), stage1.get(0).getLabel());
        assertEquals(R.drawable.ic_wifi_black_24dp, stage1.get(0).getIconResId());
        assertEquals(app.getString(R.string.torch_on), stage1.get(5).getLabel());
        assertEquals(R.drawable.ic_arrow_back_black_24dp, stage1.get(4).getIconResId());
        // Same object, not just equal content: a second load of a stage comes from the store's
        // cache.
        assertSame(stage1, store.loadStage("1"));
    }

    @Test
    public void updateItemReplacesItsPositionAndSurvivesANewStore() {
        TouchItemStore store = new TouchItemStore(app);
        store.saveDefaults();
        ArrayList<ActionItem> cached = store.loadStage("1");
        // Replaces stage 1 position 3, which holds ROTATION in the defaults.
        store.updateItem(new ActionItem.Builder("Camera", true, 0, "CAMERA").stage("1").position(3)
                .setIcon(R.drawable.ic_photo_camera_black_24dp).build());
        // The list loaded before the update already shows CAMERA, so the update also writes into
        // the cached list.
        assertEquals("CAMERA", cached.get(3).getAction());

        TouchItemStore fresh = new TouchItemStore(app);
        ArrayList<ActionItem> stage1 = fresh.loadStage("1");
        // The label is checked against R.string.camera, not the "Camera" passed to the builder, so
        // stored items get their label from the action when loaded.
        assertEquals(Arrays.asList("WIFI", "BLUETOOTH", "BRIGHTNESS", "CAMERA", "BACK", "PHONE_SETTINGS", "LOCATION", "VOLUMEUP", "VOLUMEDOWN"), actions(stage1));
        assertEquals(app.getString(R.string.camera), stage1.get(3).getLabel());
        assertEquals(R.drawable.ic_photo_camera_black_24dp, stage1.get(3).getIconResId());
    }

    @Test
    public void saveDefaultsReportsSuccess() {
        assertTrue(new TouchItemStore(app).saveDefaults());
    }

    @Test
    public void loadedPositionUpdatesItsOwnSlot() {
        TouchItemStore store = new TouchItemStore(app);
        store.saveDefaults();
        // The slot number is taken from the loaded item instead of being assumed. subList(2, 4)
        // then expects CAMERA in place of INVISIBLE at 2, and FAVORITE unchanged at 3.
        int position = store.loadStage("0").get(2).getPosition();
        store.updateItem(new ActionItem.Builder("Camera", true, 0, "CAMERA").stage("0").position(position).build());
        assertEquals(Arrays.asList("CAMERA", "FAVORITE"), actions(new TouchItemStore(app).loadStage("0")).subList(2, 4));
    }

    @Test
    public void raisedVersionOpens() {
        new TouchItemsDbHelper(app).getWritableDatabase().close();
        // A static shared by the helpers; the finally block restores 1 for later tests.
        DatabaseVersion.version = 2;
        try {
            assertEquals(2, new TouchItemsDbHelper(app).getWritableDatabase().getVersion());
        } finally {
            DatabaseVersion.version = 1;
        }
    }
}
