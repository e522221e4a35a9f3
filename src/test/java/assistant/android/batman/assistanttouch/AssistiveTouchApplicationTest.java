/*
 * Checks that the application's getDefaultTracker returns a tracker, and the same object on a
 * second call. The cast relies on Robolectric creating the application class named in the
 * manifest.
 */
package assistant.android.batman.assistanttouch;

import static org.junit.Assert.*;

import com.google.android.gms.analytics.Tracker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AssistiveTouchApplicationTest {

    @Before
    public void setUp() {
        TestState.reset();
    }

    @Test
    public void defaultTrackerIsBuiltOnceFromConfig() {
        AssistiveTouchApplication app = (AssistiveTouchApplication) RuntimeEnvironment.getApplication();
        Tracker tracker = app.getDefaultTracker();
        assertNotNull(tracker);
        assertSame(tracker, app.getDefaultTracker());
    }
}
