/*
 * Drives ScreenShotActivity under Robolectric along three paths: storage granted and consent
 * given, storage missing, and consent refused. Reader keeps the Surface that ImageReader creates,
 * so the test can post a frame into it. Frame gives each acquired image a single plane of four
 * bytes per pixel, so the activity can read pixels and encode them. The test controls timing
 * itself: the main looper is idled by hand and AsyncTask work waits on a paused executor, so the
 * order of idle and runAll calls decides what has run before each assertion.
 */
package assistant.android.batman.assistanttouch.dashboard;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.compat.Compatibility;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ImageReader;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.IInterface;
import android.view.Surface;
import android.view.View;

import assistant.android.batman.assistanttouch.R;
import assistant.android.batman.assistanttouch.TestState;
import assistant.android.batman.assistanttouch.bubble.FloatingBubbleNew;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;

// Stand in for the compositor, which fills the capture surface and the frame's pixel planes.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ScreenShotActivityTest.Reader.class, ScreenShotActivityTest.Frame.class})
public class ScreenShotActivityTest {

    // Records the capture surface so the test can draw into it. The field stays null until an
    // ImageReader asks for its surface, and the refusal test relies on that to show that no
    // capture started.
    @Implements(ImageReader.class)
    public static class Reader extends ShadowImageReader {
        /**
         * Static because the test has no handle on the shadow instance. setUp clears it, so a
         * surface from one test never reaches the next.
         */
        static Surface surface;

        @Implementation
        @Override
        protected Surface nativeGetSurface() {
            // Returns the surface from the real method unchanged and keeps a copy.
            return surface = super.nativeGetSurface();
        }
    }

    // The nested image class is private, so it is shadowed by its name string rather than by a
    // class literal.
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class Frame extends ShadowImageReader.ShadowSurfaceImage {
        /**
         * Injected image being shadowed; it is passed as the outer instance when the nested plane
         * class is constructed.
         */
        @RealObject Object image;

        @Implementation
        protected Object[] nativeCreatePlanes(int count, int format, long usage) throws Exception {
            // Builds the plane by reflection with row stride width*4, pixel stride 4 and a
            // zero-filled buffer. For a 1080x1920 frame that gives a stride of 4320 and a buffer
            // of 8294400 bytes.
            Class<?> type = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
            // Takes the first declared constructor and opens access to it, because the plane class
            // cannot be reached at compile time.
            Constructor<?> plane = type.getDeclaredConstructors()[0];
            plane.setAccessible(true);
            Object[] planes = (Object[]) Array.newInstance(type, 1);
            planes[0] = plane.newInstance(image, getWidth() * 4, 4, ByteBuffer.allocate(getWidth() * 4 * getHeight()));
            return planes;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestState.reset();
        Reader.surface = null;
        // As on devices for targetSdk 25: no projection callback needed before createVirtualDisplay.
        Compatibility.setOverrides(new Compatibility.ChangeConfig(
                Collections.emptySet(), Collections.singleton(269849258L)));
    }

    @After
    public void tearDown() {
        // Compatibility overrides are static, so clearing them keeps the change set in setUp from
        // reaching later tests.
        Compatibility.clearOverrides();
    }

    // Advances the paused main looper's clock and runs every task due within that span, so delayed
    // posts run only after a long enough idle.
    private static void idle(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private ScreenShotActivity start() {
        // setup() takes the activity through create, start and resume; the short idle that follows
        // runs whatever those steps posted.
        ScreenShotActivity activity = Robolectric.buildActivity(ScreenShotActivity.class).setup().get();
        idle(10);
        return activity;
    }

    private void assertAsksConsent(Activity activity) {
        // Pops the next result-intent, so a second call would see a different one. The expected
        // component comes from the system's own screen-capture intent, and the request code must
        // be 1.
        IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        MediaProjectionManager manager = (MediaProjectionManager) app.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        assertEquals(manager.createScreenCaptureIntent().getComponent(), consent.intent.getComponent());
        assertEquals(1, consent.requestCode);
    }

    @Test
    public void capturesOneFrameAsJpegAndRestoresBubbleAndVolume() throws Exception {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Volume 3 is the level the activity must restore by the end; the final volume check
        // compares against it.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        // Every media source gets an empty MediaInfo, so a MediaPlayer created during the run has
        // info to prepare from.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        PausedExecutorService background = new PausedExecutorService();
        // AsyncTask work now queues on this executor and runs only at runAll. This lets the frame
        // be posted before any background work starts.
        ShadowPausedAsyncTask.overrideExecutor(background);
        // Starts the bubble service so there is a bubble view for the activity to hide and later
        // show again.
        Robolectric.buildService(FloatingBubbleNew.class).create().startCommand(0, 1);
        View bubble = (View) TestState.getStatic(FloatingBubbleNew.class, "bubble");

        ScreenShotActivity activity = start();
        // The bubble is already hidden after start, before consent is given.
        assertEquals(View.GONE, bubble.getVisibility());
        // Peek leaves the intent in the queue, so assertAsksConsent can still pop it. The peeked
        // copy is what the result is delivered against.
        IntentForResult consent = shadowOf(activity).peekNextStartedActivityForResult();
        assertAsksConsent(activity);

        // The binder answers for the IMediaProjection descriptor with a dynamic proxy. The proxy's
        // asBinder returns this binder, and every other method returns null.
        Binder token = new Binder();
        token.attachInterface((IInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IMediaProjection.class}, (p, m, a) -> m.getName().equals("asBinder") ? token : null),
                "android.media.projection.IMediaProjection");
        Bundle extras = new Bundle();
        // The projection token travels in the result data under this extra key, the way a real
        // consent screen returns it.
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, new Intent().putExtras(extras));
        // A 200 ms idle lets the activity's delayed steps after the result run. Reader.surface
        // must be set by the end of it, or the next line throws.
        idle(200);
        // Locking and posting one canvas queues a single frame on the reader's surface. The idle
        // runs the image callback, runAll runs the queued background work, and the last idle
        // delivers its results to the main thread.
        Reader.surface.unlockCanvasAndPost(Reader.surface.lockCanvas(null));
        idle(0);
        background.runAll();
        idle(0);

        assertEquals(app.getString(R.string.screenshot_saved_gallery), ShadowToast.getTextOfLatestToast());
        File[] saved = new File(Environment.getExternalStorageDirectory(), "assistiveTouch").listFiles();
        assertTrue(saved.length == 1 && saved[0].getName().endsWith(".jpg"));
        byte[] jpeg = Files.readAllBytes(saved[0].toPath());
        // The first two bytes, read big-endian, must be 0xFFD8, the JPEG start-of-image marker.
        // Masking with 255 undoes sign extension: the byte 0xFF is -1 as a Java byte and becomes
        // 255.
        assertEquals(0xFFD8, (jpeg[0] & 255) << 8 | jpeg[1] & 255);
        assertEquals(View.VISIBLE, bubble.getVisibility());
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutStorageSaysSoAndAsksConsentOnlyAfterGrant() {
        ScreenShotActivity activity = start();
        assertEquals(app.getString(R.string.screenshot_permission), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new String[] {WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // The storage permission request is recorded as a started activity with request code 1000.
        // The null that follows shows no consent was asked for before the grant.
        assertEquals(1000, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // Calls the callback directly to simulate the user granting; only then must the consent
        // request appear.
        activity.onRequestPermissionsResult(1000, new String[] {WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertAsksConsent(activity);
    }

    @Test
    public void refusedConsentFinishesWithoutCapture() {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        ScreenShotActivity activity = start();
        IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        // A refusal carries no data intent, so null is passed.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
        idle(200);
        assertTrue(activity.isFinishing());
        // A surface that is still null shows that no ImageReader surface was created after the
        // refusal.
        assertNull(Reader.surface);
    }
}
