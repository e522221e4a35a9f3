/*
 * Callback that FloatingBubbleNew hands to the menu so that its hidden bubble is shown again.
 */
package assistant.android.batman.assistanttouch.bubble;

/**
 * Told by FloatingMenu when the menu closes.
 */
public interface BubbleListener {
    void onMenuClosed();
}
