/*
 * Lets the user preview and edit the floating bubble's color, transparency and size before saving
 * them to PersistentStorage. onCreate builds a centered preview ImageView, loads the stored SIZE
 * and BUBBLE_ALPHA_VALUE into two seek bars, and adds a color picker. The listeners on these
 * controls update the preview and set change flags. Save writes only the changed values; back or
 * home with pending changes opens ConfirmDialog, whose onConfirm closes the screen. The finishing
 * flag tells onPause whether the exit was deliberate; if it was not, onPause finishes the
 * activity.
 */
package assistant.android.batman.assistanttouch.dashboard;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import assistant.android.batman.assistanttouch.R;
import assistant.android.batman.assistanttouch.bubble.FloatingBubbleNew;
import assistant.android.batman.assistanttouch.util.DebugLog;
import assistant.android.batman.assistanttouch.util.DensityConverter;
import assistant.android.batman.assistanttouch.util.PersistentStorage;

public class ChangeBubble extends AppCompatActivity  implements ConfirmDialog.ConfirmListener {

    private String tag = "ChangeBubble";
    private RelativeLayout bubbleContainer, alphaContainer;
    private LinearLayout colorContainer;
    public int selectedColor;
    public float bubbleAlpha;
    private int alphaLevel, bubbleSize;
    /**
     * These flags decide which values the save action writes and whether back or home asks before
     * discarding edits.
     */
    private boolean colorChanged = false, alphaChanged = false, sizeChanged = false;
    private ImageView bubbleView;
    private SeekBar alphaSeekBar, sizeSeekBar;
    private PersistentStorage settings = null;
    private TextView sizeText;
    /**
     * With step 1 the size bar's max is (72-36)/1 = 36, so progress 0..36 maps to sizes 36..72.
     */
    private int minSize = 36, maxSize = 72;
    /**
     * Alpha is on a 0..255 scale: the bar's max is (200-20)/1 = 180, so progress 0..180 maps to
     * levels 20..200, about 0.078..0.784 as a float.
     */
    private int step = 1, maxAlpha = 200, minAlpha = 20;
    private RelativeLayout mainLayout;
    /**
     * Set just before every deliberate exit (save, confirmed discard, back or home without
     * changes) so that onPause does not take its own finishing path.
     */
    boolean finishing = false;


    /**
     * Fresh LayoutParams drop the centering rule, so it is added again after the square size is
     * applied.
     */
    private void resizeBubble(int value) {
        bubbleView.setLayoutParams(new RelativeLayout.LayoutParams(value, value));
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bubbleView.getLayoutParams();
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        bubbleView.setLayoutParams(params);
    }

    /**
     * Must run after settings is assigned, because drawBubble reads the stored bubble look from
     * it.
     */
    private void addBubbleView(int value) {
        bubbleView = new ImageView(this);
        bubbleView.setLayoutParams(new RelativeLayout.LayoutParams(value, value));
        FloatingBubbleNew.drawBubble(bubbleView, settings);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bubbleView.getLayoutParams();
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        bubbleView.setLayoutParams(params);
        bubbleContainer.addView(bubbleView);
    }

    private void setupSizeControls() {
        try {
            sizeSeekBar.setMax((maxSize - minSize) / step);
            // Only stored sizes above maxSize are reset to 48; the bar and bubbleSize then take
            // the stored value.
            if (settings.getInt("SIZE") > maxSize) {
                settings.putInt("SIZE", 48);
            }
            int storedSize = settings.getInt("SIZE");
            bubbleSize = storedSize;
            // Progress is the offset from minSize; for example, a stored 48 gives progress 12.
            sizeSeekBar.setProgress((storedSize - minSize));
            sizeText.setText(DensityConverter.pxToDp(storedSize) + "px");
        } catch (Exception e) {
            DebugLog.error(tag, "handleAssistiveTouchSize Exception: " + e);
        }
    }

    private void setupAlphaControls() {
        alphaSeekBar.setMax((maxAlpha - minAlpha) / step);
        // The stored 0..1 float is scaled to 0..255 and shifted by minAlpha; for example, 0.5
        // becomes 128 and then progress 108.
        int a = Math.round(settings.getFloatValue("BUBBLE_ALPHA_VALUE") * 255);
        bubbleAlpha = settings.getFloatValue("BUBBLE_ALPHA_VALUE");
        alphaSeekBar.setProgress((a - minAlpha));
    }

    /**
     * Called back by ConfirmDialog; only a positive answer discards the edits and closes the
     * screen.
     */
    @Override
    public void onConfirm(boolean isConfirmed) {
        if (isConfirmed) {
            finishing = true;
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // This is the same pending-change check used for the home button in onOptionsItemSelected.
        if (alphaChanged || colorChanged || sizeChanged) {
            new ConfirmDialog().show(this, this, getResources().getString(R.string.discard), getResources().getString(R.string.message), true);
        } else {
            finishing = true;
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_bubble_settings);
        colorContainer = (LinearLayout) findViewById(R.id.custom_seekBar_color_bubble);
        alphaContainer = (RelativeLayout) findViewById(R.id.custom_seekBar_alpha_bubble);
        alphaSeekBar = (SeekBar) findViewById(R.id.alpha_seekBar_bubble);
        sizeSeekBar = (SeekBar) findViewById(R.id.seekBar_size_bubble);
        bubbleContainer = (RelativeLayout) findViewById(R.id.bubble_container);
        sizeText = (TextView) findViewById(R.id.size_display);
        mainLayout = (RelativeLayout) findViewById(R.id.bubble_main_layout);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        settings = PersistentStorage.getInstance(this);
        Bitmap bitmap = DensityConverter.getWallpaperBitmap(ChangeBubble.this);
        if (bitmap != null) {
            Drawable background = new BitmapDrawable(getResources(), bitmap);
            ViewCompat.setBackground(mainLayout, background);
        }

        alphaSeekBar.setBackgroundResource(R.drawable.alpha_rect);
        int unit = Math.round(getResources().getDimension(R.dimen.size15dp));
        unit = DensityConverter.dpToPx(unit);
        alphaContainer.setPadding(unit, 0, unit, 0);
        // The preview reads SIZE before setupSizeControls runs.
        addBubbleView(DensityConverter.pxToDp(settings.getInt("SIZE")));
        setupSizeControls();
        setupAlphaControls();
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        // Any pick counts as a change: the preview is tinted at once and the color is kept for
        // saving.
        ColorPickerView colorPickerView = new ColorPickerView(this, new ColorPickerView.ColorListener() {
            @Override
            public void onColorPicked(int color) {
                DebugLog.debug(tag, "color : " + color);
                colorChanged = true;
                bubbleView.setColorFilter(color);
                selectedColor = color;
            }
        });

        colorPickerView.setLayoutParams(lp);
        colorContainer.addView(colorPickerView, 0);
        // The listeners are attached only after the setup methods have called setProgress, so the
        // initial values do not fire them and all change flags stay false.
        alphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The flag follows the latest event; for example, progress 80 gives level 100 and
                // alpha 100/255, about 0.392.
                alphaChanged = fromUser;
                alphaLevel = minAlpha + (progress * step);
                bubbleAlpha = (float) alphaLevel / 255;
                bubbleView.setAlpha(bubbleAlpha);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                bubbleView.setAlpha(bubbleAlpha);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                bubbleView.setAlpha(bubbleAlpha);
            }
        });
        sizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // For example, progress 12 gives a bubbleSize of 36 + 12 = 48.
                sizeChanged = fromUser;
                bubbleSize = minSize + (progress * step);
                sizeText.setText(DensityConverter.pxToDp(bubbleSize) + "px");
                resizeBubble(DensityConverter.pxToDp(bubbleSize));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                resizeBubble(DensityConverter.pxToDp(bubbleSize));
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                resizeBubble(DensityConverter.pxToDp(bubbleSize));
            }
        });

        DensityConverter.logScreen(this, tag);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.save_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // Only changed values are written, and the size goes to both BUBBLE_RADIUS_VALUE and
            // SIZE. The toast appears even when nothing was changed.
            case R.id.save:
                if (colorChanged) {
                    settings.putInt("BUBBLE_COLOR_VALUE", selectedColor);
                }
                if (alphaChanged) {
                    settings.putFloat("BUBBLE_ALPHA_VALUE", bubbleAlpha);
                }
                if (sizeChanged) {
                    settings.putIntWithContext(this, "BUBBLE_RADIUS_VALUE", bubbleSize);
                    settings.putInt("SIZE", bubbleSize);

                }
                Toast.makeText(this, getResources().getString(R.string.color_saved), Toast.LENGTH_LONG).show();
                finishing = true;
                finish();
                break;
            case android.R.id.home:
                // With pending edits, closing waits for the dialog's onConfirm.
                if (alphaChanged || colorChanged || sizeChanged) {
                    new ConfirmDialog().show(this, this, getResources().getString(R.string.discard), getResources().getString(R.string.message), true);
                } else {
                    finishing = true;
                    finish();
                }
                break;
        }

        // Each case falls through to the superclass, whose result is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // While the status is "1", the live bubble is hidden as this screen pauses.
        if ("1".equals(settings.getString("ASSITIVE_TOUCH_STATUS"))) {
            DebugLog.debug(tag, "onPause Called..");
            FloatingBubbleNew.hideBubble();
        }
        // A pause with no deliberate exit before it, such as leaving the app, closes the screen.
        // On API 16 and up, finishAffinity also finishes the activities below it in the task that
        // share its affinity.
        if (!finishing) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                finishAffinity();
            else finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
