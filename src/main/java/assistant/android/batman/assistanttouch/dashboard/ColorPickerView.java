/*
 * Draws a fixed seven-colour horizontal gradient and reports the colour of whatever pixel the user
 * touches. The constructor reads the display width, and onDraw spreads the gradient across that
 * width. onTouchEvent samples the view's drawing cache at the touch point and hands the colour to
 * the ColorListener. dispatchConfigurationChanged refreshes the width and discards the cache, so
 * later touches sample a bitmap rebuilt at the new size.
 */
package assistant.android.batman.assistanttouch.dashboard;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import assistant.android.batman.assistanttouch.R;
import assistant.android.batman.assistanttouch.util.DebugLog;
import assistant.android.batman.assistanttouch.util.DensityConverter;

public class ColorPickerView extends View {

    String tag="ColorPickerView";
    private Canvas canvas;
    private Paint paint;
    private DisplayMetrics metrics;
    ColorListener listener;
    private int screenWidth;
    private Context context;

    /**
     * Stop order is red, green, blue, brown, black, violet-red, yellow, left to right.
     */
    private int[] gradientColors;
    private int colorBlack = 0XFF000000;
    private int colorRed=0XFFFF0000;
    private int colorGreen=0XFF008000;
    private int colorBlue= 0XFF0000FF;
    private int colorBrown=0XFFA52A2A;
    private int colorYellow=0XFFFFFF00;
    private int colorVioletRed=0XFFC71585;


    public ColorPickerView(Context c, ColorListener listener) {
        super(c);
        this.context = c;
        this.listener = listener;
        
        // With null positions passed to LinearGradient the seven stops are evenly spaced, so each
        // neighbouring pair spans one sixth of the gradient length.
        gradientColors = new int[]{colorRed, colorGreen, colorBlue, colorBrown, colorBlack, colorVioletRed, colorYellow};

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        // This is the full display width in pixels, not the view's own measured width; onDraw uses
        // it for the right edge of both the gradient and the rectangle.
        screenWidth = metrics.widthPixels;

        // The drawing cache must be enabled so that getDrawingCache in onTouchEvent returns a
        // bitmap to read pixels from.
        setDrawingCacheEnabled(true);
    }

    @Override
    public void dispatchConfigurationChanged(Configuration newConfig) {
        DebugLog.debug(tag, String.valueOf(DensityConverter.dpToPx(newConfig.screenHeightDp)));
        DebugLog.debug(tag, String.valueOf(DensityConverter.dpToPx(newConfig.screenWidthDp)));

        // The dp width from the new configuration replaces the display-metrics value taken in the
        // constructor.
        screenWidth = DensityConverter.dpToPx(newConfig.screenWidthDp);
        // Dropping the old cache makes the next getDrawingCache build a fresh bitmap, so touches
        // do not sample the old layout.
        destroyDrawingCache();
        setDrawingCacheEnabled(true);
        super.dispatchConfigurationChanged(newConfig);
    }

    // Draws a horizontal colour gradient strip across the view width.
    @Override
    protected void onDraw(Canvas c) {
        canvas = c;

        int margin15dp = Math.round(getResources().getDimension(R.dimen.size15dp));
        // Each dimension is read in pixels and rounded; at density 3, for example, 200dp gives 600
        // px.
        int selectorHeight200dp = Math.round(getResources().getDimension(R.dimen.size200dp));
        int selectorHalf80dp = Math.round(getResources().getDimension(R.dimen.size80dp));
        int selectorBorder1dp = Math.round(getResources().getDimension(R.dimen.size1dp));
        int strokeWidth = Math.round(getResources().getDimension(R.dimen.size25dp));

        // The gradient runs at y = 80dp from x = 25dp to screenWidth minus 1dp, and CLAMP extends
        // the end colours beyond those points. On a 1080 px screen at density 3 it spans 75 to
        // 1077 px, so the rectangle's strip from 45 to 75 px is solid red.
        LinearGradient gradient = new LinearGradient(strokeWidth, selectorHalf80dp, screenWidth-selectorBorder1dp, selectorHalf80dp, gradientColors, null, Shader.TileMode.CLAMP);

        paint = new Paint(Paint.LINEAR_TEXT_FLAG);
        paint.setShader(gradient);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        // The stroke width is 50 raw pixels, not dp; with FILL_AND_STROKE, half of it (25 px)
        // extends beyond each edge of the rectangle.
        paint.setStrokeWidth(50);

        // The rectangle is inset 15dp from both sides of the screen width and is 200dp tall from
        // the top.
        canvas.drawRect(margin15dp, 0, screenWidth-margin15dp, selectorHeight200dp, paint);

    }

    public interface ColorListener {
        void onColorPicked(int selectedColor);
    }

    // Picks the colour of the touched pixel from the drawing cache.
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float[] point = { event.getX(), event.getY() };
        try {
            // Coordinates are truncated to ints. A point outside the cached bitmap, or a missing
            // cache, throws; the catch ignores it, and the listener is not called.
            int selectedColor = getDrawingCache().getPixel((int) point[0], (int) point[1]);
            listener.onColorPicked(selectedColor);
        } catch (Exception e) {

        }
        // Consuming every event keeps the gesture on this view, so each move event also reports a
        // colour.
        return true;
    }
}
