/*
 * Checks PermissionsCheckForM, launched with CAMERA under the "permissions" extra, and the
 * PermissionsForM helper under Robolectric. A grant for request code 1001 must start image capture
 * and finish, while a denial or an empty result only finishes. An already held permission opens
 * the camera during setup without any request. The last test drives PermissionsForM directly.
 */
package assistant.android.batman.assistanttouch.util;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.MediaStore;

import assistant.android.batman.assistanttouch.TestState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
public class PermissionsCheckForMTest {

    @Before
    public void setUp() {
        TestState.reset();
    }

    private PermissionsCheckForM start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PermissionsCheckForM.class)
                .putExtra("permissions", CAMERA);
        PermissionsCheckForM activity = Robolectric.buildActivity(PermissionsCheckForM.class, intent).setup().get();
        // Drops intents started during setup, so later reads see only what the permission result
        // starts.
        shadowOf(activity).clearNextStartedActivities();
        return activity;
    }

    @Test
    public void asksForPermissionAndOpensCameraOnGrant() {
        PermissionsCheckForM activity = start();
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {CAMERA}, request.requestedPermissions);
        // The result calls below must pass this same code for the activity to act on them.
        assertEquals(1001, request.requestCode);

        // Robolectric only records permission requests and never answers them, so the test plays
        // the system's reply by calling this directly.
        activity.onRequestPermissionsResult(1001, new String[] {CAMERA}, new int[] {PERMISSION_GRANTED});
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void heldPermissionOpensCameraAtOnce() {
        // Granted before launch, so no request is recorded and the camera intent comes from setup
        // itself; that is why this test does not use start(), which would clear it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PermissionsCheckForM.class)
                .putExtra("permissions", CAMERA);
        PermissionsCheckForM activity = Robolectric.buildActivity(PermissionsCheckForM.class, intent).setup().get();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void denialOrInterruptedRequestOnlyFinishes() {
        // An empty results array is what the system delivers when a request is interrupted; both
        // cases must finish without starting anything.
        for (int[] results : new int[][] {{PERMISSION_DENIED}, {}}) {
            PermissionsCheckForM activity = start();
            activity.onRequestPermissionsResult(1001, new String[] {CAMERA}, results);
            assertNull(shadowOf(activity).getNextStartedActivity());
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void requestIfNeededRequestsOnlyWhenSomePermissionIsMissing() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        PermissionsCheckForM activity = start();
        // CAMERA is held, so the activity records no request, and the next recorded request can
        // only come from PermissionsForM.
        assertNull(shadowOf(activity).getLastRequestedPermission());

        String[] both = {CAMERA, WRITE_EXTERNAL_STORAGE};
        // WRITE_EXTERNAL_STORAGE is missing, so this returns false and requests the whole array
        // under code 7, including the already held CAMERA.
        assertFalse(new PermissionsForM(activity, both, 7).requestIfNeeded());
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(both, request.requestedPermissions);
        assertEquals(7, request.requestCode);
    }
}
