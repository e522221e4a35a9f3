/*
 * Keeps a floating overlay button on screen from a started service and offers static calls that
 * the rest of the app uses to show, hide, redraw and notify about it. onCreate builds the window
 * parameters, adds the view and routes its touches through a GestureDetector. onStartCommand then
 * shows or hides the view according to the saved on/off status. The view, the WindowManager and
 * the LayoutParams sit in static fields, so the static methods act on whichever instance is
 * running. Every look and behaviour setting is read from PersistentStorage at the moment it is
 * used, so a change applies on the next draw or gesture without restarting the service.
 */
package assistant.android.batman.assistanttouch.bubble;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import assistant.android.batman.assistanttouch.R;
import assistant.android.batman.assistanttouch.dashboard.DashboardNew;
import assistant.android.batman.assistanttouch.overlay.FloatingMenu;
import assistant.android.batman.assistanttouch.startup.StartupTasks;
import assistant.android.batman.assistanttouch.util.DensityConverter;
import assistant.android.batman.assistanttouch.util.PersistentStorage;

/**
 * Holds the one floating bubble, an overlay window of its own. A tap, or a long press when
 * LONG_TAP is set, hides it and opens FloatingMenu; a drag moves it unless LOCATION_FIXED is set.
 */
public class FloatingBubbleNew extends Service {

    /**
     * One id serves both posting and cancelling, so removeNotification clears exactly the
     * notification that showNotification posted.
     */
    private static final int NOTIFICATION_ID = 1;
    /**
     * Null until onCreate runs and null again after onDestroy; showBubble(Context, boolean) uses
     * this to decide whether the service has to be started.
     */
    private static ImageView bubble;
    private static WindowManager windowManager;
    /**
     * Shared by the drag code and refreshBubble: x and y hold the window's position, and width and
     * height hold its size.
     */
    private static WindowManager.LayoutParams params;

    /**
     * Starts the bubble after an update, when the user had it on.
     */
    public static void startBubble(Context context, boolean fromUpdate) {
        // Only the exact string "1" counts as on; a missing value or any other string leaves the
        // bubble off.
        if ("1".equals(PersistentStorage.getInstance(context).getString("ASSITIVE_TOUCH_STATUS"))) {
            showBubble(context, fromUpdate);
        }
    }

    /**
     * Starts the service when it is not running; the service adds the bubble as it starts. The
     * notification follows once the bubble is on: the dashboard stores "1" just after this call.
     */
    public static void showBubble(final Context context, boolean fromUpdate) {
        // With no view yet, starting the service is enough, because onCreate adds the view and
        // onStartCommand makes it visible; with a running service only the visibility changes.
        if (bubble == null) {
            context.startService(new Intent(context, FloatingBubbleNew.class));
        } else {
            showBubble();
        }
        // The notification check runs in both branches, so a bubble that was only hidden also gets
        // its notification back.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                StartupTasks.start(context);
            }
        });
    }

    /**
     * Does nothing while no service has created the view, so callers need not check whether the
     * service runs.
     */
    public static void showBubble() {
        if (bubble != null) {
            bubble.setVisibility(View.VISIBLE);
        }
    }

    public static void hideBubble() {
        if (bubble != null) {
            // The window stays added to the WindowManager and only the view's visibility changes,
            // so showing it again keeps its last position.
            bubble.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the bubble again after a settings screen, redrawn with what was saved there.
     */
    public static void resumeBubble(Context context) {
        // Redrawing comes before showing, so the view appears with the new look at once instead of
        // flashing the old one; both calls do nothing while no view exists.
        if ("1".equals(PersistentStorage.getInstance(context).getString("ASSITIVE_TOUCH_STATUS"))) {
            refreshBubble();
            showBubble();
        }
    }

    /**
     * Only toggles the visibility of an existing view; it never starts or stops the service.
     */
    public static void setBubbleEnabled(Context context, boolean enabled) {
        if (enabled) {
            showBubble();
        } else {
            hideBubble();
        }
    }

    /**
     * Draws the bubble, or ChangeBubble's preview of it, as an oval outline in the saved colour
     * and alpha.
     */
    public static void drawBubble(ImageView view, PersistentStorage settings) {
        // The setColorFilter(int) call below tints every opaque pixel of the outline with the
        // stored colour, and setAlpha fades the whole view, from 0 for invisible to 1 for opaque.
        GradientDrawable outline = new GradientDrawable();
        outline.setShape(GradientDrawable.OVAL);
        // The stroke width comes from a fifth of the stored SIZE, so SIZE 48 gives 9 before
        // conversion. The stroke and the color filter both use the stored color.
        outline.setStroke(DensityConverter.pxToDp(settings.getInt("SIZE") / 5), settings.getColor("BUBBLE_COLOR_VALUE"));
        view.setColorFilter(settings.getColor("BUBBLE_COLOR_VALUE"));
        view.setImageDrawable(outline);
        view.setAlpha(settings.getFloatValue("BUBBLE_ALPHA_VALUE"));
    }

    /**
     * Redraws the bubble at the saved SIZE, as ChangeBubble's preview shows it.
     */
    public static void refreshBubble() {
        if (bubble == null) {
            return;
        }
        PersistentStorage settings = PersistentStorage.getInstance(bubble.getContext());
        // Width and height get the same value, so the window is square and the oval is drawn as a
        // circle; at display density 2.0, a SIZE of 60 gives 30.
        int size = DensityConverter.pxToDp(settings.getInt("SIZE"));
        drawBubble(bubble, settings);
        params.width = size;
        params.height = size;
        // updateViewLayout only works on a view that is already added to the WindowManager, which
        // is why onCreate calls this method only after addView.
        windowManager.updateViewLayout(bubble, params);
    }

    /**
     * Posts the ongoing notification that opens the dashboard, unless the user turned it off.
     */
    public static void showNotification(Context context) {
        // getBooleanOrTrue treats a missing setting as on, so only an explicitly stored false
        // suppresses the notification.
        if (!PersistentStorage.getInstance(context).getBooleanOrTrue("SHOW_NOTIFICATION_STATUS")) {
            return;
        }
        // With FLAG_UPDATE_CURRENT, a PendingIntent that already exists for the same request code
        // 0 and the same intent is reused and updated rather than duplicated.
        PendingIntent openDashboard = PendingIntent.getActivity(context, 0, new Intent(context, DashboardNew.class), PendingIntent.FLAG_UPDATE_CURRENT);
        // setOngoing keeps the user from swiping the notification away, so removeNotification is
        // the way to clear it.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, StartupTasks.CHANNEL_ID)
                .setSmallIcon(R.drawable.circle_green)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.notification_text))
                .setContentIntent(openDashboard)
                .setOngoing(true);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, builder.build());
    }

    public static void removeNotification(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Android O and later require TYPE_APPLICATION_OVERLAY for app overlay windows; older
        // versions use TYPE_PHONE.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        // The size stays WRAP_CONTENT until refreshBubble sets it. FLAG_NOT_FOCUSABLE keeps key
        // input, such as back, going to the app underneath.
        params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                type, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // With top-left gravity, x and y are offsets from the screen's top-left corner, so the
        // window starts at (0, 0) and onScroll's pixel offsets add to them directly.
        params.gravity = Gravity.TOP | Gravity.LEFT;
        bubble = new ImageView(this);
        final PersistentStorage settings = PersistentStorage.getInstance(this);
        final GestureDetector gestures = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            // The window position and the raw screen point are captured at the down event;
            // onScroll measures from these instead of summing distanceX and distanceY, so rounding
            // errors do not build up during a drag.
            private int startX, startY;
            private float downX, downY;

            @Override
            public boolean onDown(MotionEvent event) {
                startX = params.x;
                startY = params.y;
                downX = event.getRawX();
                downY = event.getRawY();
                // Returning true makes the touch listener claim ACTION_DOWN; with false, the view
                // would not receive the rest of the gesture and no tap, scroll or long press would
                // follow.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                // LONG_TAP defaults to false, so a plain tap opens the menu unless the user
                // switched to long press; only one of the two gestures ever opens it.
                if (!settings.getBoolean("LONG_TAP", false)) {
                    openMenu();
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent event) {
                if (settings.getBoolean("LONG_TAP", false)) {
                    openMenu();
                }
            }

            @Override
            public boolean onScroll(MotionEvent down, MotionEvent event, float distanceX, float distanceY) {
                if (!settings.getBoolean("LOCATION_FIXED", false)) {
                    // Raw screen coordinates are used because the window itself moves during the
                    // drag, which would shift any view-relative coordinates. Example: window at
                    // (0, 0), down at raw (5, 5), move to (105, 205) gives a position of (100,
                    // 200).
                    params.x = startX + Math.round(event.getRawX() - downX);
                    params.y = startY + Math.round(event.getRawY() - downY);
                    windowManager.updateViewLayout(bubble, params);
                }
                return true;
            }
        });
        bubble.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return gestures.onTouchEvent(event);
            }
        });
        // The view must be added before refreshBubble, because refreshBubble calls
        // updateViewLayout on it.
        windowManager.addView(bubble, params);
        refreshBubble();
    }

    /**
     * Hides the bubble while the menu is open; the menu's listener shows it again.
     */
    private void openMenu() {
        // Hiding first means the bubble and the menu are never visible at the same time.
        hideBubble();
        // The listener is the only path back to a visible bubble after the menu opens, so
        // FloatingMenu has to call onMenuClosed whenever it closes.
        FloatingMenu.initialize(this, "0", new BubbleListener() {
            @Override
            public void onMenuClosed() {
                showBubble();
            }
        }, PersistentStorage.getInstance(this));
        FloatingMenu.showMenu();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Android may restart the service after its process was ended: the bubble shows only
        // while it is on.
        setBubbleEnabled(this, "1".equals(PersistentStorage.getInstance(this).getString("ASSITIVE_TOUCH_STATUS")));
        // START_STICKY makes the system recreate the service after its process is ended and call
        // this method with a null intent; the intent is not read here, so that case works.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // The window is removed before the field is cleared; with bubble null again, the next
        // showBubble(Context, boolean) starts a new service.
        windowManager.removeView(bubble);
        bubble = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }
}
