/*
 * Checks that SecuredAppStore keeps apps in its database rather than only per instance, and that
 * the database helper opens at a raised schema version. Rows are written and read through separate
 * store instances, so every result has to come from storage.
 */
package assistant.android.batman.assistanttouch.database;

import assistant.android.batman.assistanttouch.TestState;
import assistant.android.batman.assistanttouch.model.SecuredApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SecuredAppStoreTest {

    @Test
    public void storedAppComesBackThroughANewStore() {
        TestState.reset();
        // Position 5 and both names must come back intact through a second, independent store.
        new SecuredAppStore(RuntimeEnvironment.getApplication()).store(new SecuredApp("Maps", "com.example.maps", 5, null));

        List<SecuredApp> apps = new SecuredAppStore(RuntimeEnvironment.getApplication()).getAll();
        assertEquals(1, apps.size());
        assertEquals("Maps", apps.get(0).getAppName());
        assertEquals("com.example.maps", apps.get(0).getPackageName());
        assertEquals(5, apps.get(0).getPosition());
    }

    @Test
    public void storeOnANewStoreKeepsTheStoredApps() {
        TestState.reset();
        new SecuredAppStore(RuntimeEnvironment.getApplication()).store(new SecuredApp("Maps", "com.example.maps", 5, null));
        // A new store must add to rows already stored. A count of 2 shows the earlier row was
        // neither dropped nor replaced.
        SecuredAppStore store = new SecuredAppStore(RuntimeEnvironment.getApplication());
        store.store(new SecuredApp("Mail", "com.example.mail", 6, null));
        assertEquals(2, store.getAll().size());
    }

    @Test
    public void raisedVersionOpens() {
        // Creating the file at the current version first makes the next open go through an upgrade
        // from 1 to 2.
        new SecuredAppsDbHelper(RuntimeEnvironment.getApplication()).getWritableDatabase().close();
        // version is a static that the helper reads. The finally block puts it back to 1, so later
        // tests open at the normal version.
        SecuredAppsDbHelper.version = 2;
        try {
            assertEquals(2, new SecuredAppsDbHelper(RuntimeEnvironment.getApplication()).getWritableDatabase().getVersion());
        } finally {
            SecuredAppsDbHelper.version = 1;
        }
    }
}
