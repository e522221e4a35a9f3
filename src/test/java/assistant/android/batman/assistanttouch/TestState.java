/*
 * Test helper that reads and writes private static fields by name through reflection. reset uses
 * it to put the app's static fields back to their starting values before each test.
 */
package assistant.android.batman.assistanttouch;

import assistant.android.batman.assistanttouch.bubble.FloatingBubbleNew;
import assistant.android.batman.assistanttouch.database.TouchItemsDbHelper;
import assistant.android.batman.assistanttouch.overlay.FloatingMenu;
import assistant.android.batman.assistanttouch.util.PersistentStorage;

import java.lang.reflect.Field;

/**
 * Robolectric keeps the app's classes loaded from one test to the next: this clears the static
 * state the app holds, as a new process would have it.
 */
public class TestState {

    public static void reset() {
        setStatic(PersistentStorage.class, "instance", null);
        setStatic(FloatingBubbleNew.class, "bubble", null);
        setStatic(FloatingMenu.class, "mode", "0");
        setStatic(FloatingMenu.class, "previousMode", "0");
        setStatic(FloatingMenu.class, "cameraManager", null);
        FloatingMenu.reset();
        FloatingMenu.accessibilityEnabled = false;
        TouchItemsDbHelper.torchOn = false;
    }

    /**
     * Fields are looked up by the exact name given, so renaming one in the app makes every test
     * that calls reset fail with an AssertionError.
     */
    public static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            // setAccessible allows private fields to be written, and the null receiver is accepted
            // because the field is static.
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static Object getStatic(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
