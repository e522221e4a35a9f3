/*
 * Frame layout used as the root of the menu window; it turns the back key into a dismiss callback
 * and passes every other key to the normal dispatch.
 */
package assistant.android.batman.assistanttouch.overlay;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.FrameLayout;

/**
 * Full-screen window that holds the menu. The back key dismisses it.
 */
public class QuickActionOverlayView extends FrameLayout {

    private OnOverlayDismissedListener listener;

    public QuickActionOverlayView(Context context, OnOverlayDismissedListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Both the down and the up event of back are consumed, so neither reaches super, but
            // only the up event calls onDismiss, so one press dismisses once.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                listener.onDismiss();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    public interface OnOverlayDismissedListener {
        void onDismiss();
    }
}
