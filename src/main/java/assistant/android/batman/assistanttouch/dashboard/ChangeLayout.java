/*
 * Lets the user edit a two-page grid of action items and the grid's background color and alpha.
 * The items load from TouchItemStore as stage "0" (first page) and stage "1" (second page) into
 * two lists. One LayoutAdapter shows whichever list currentTab selects. Tapping a cell opens
 * DisplayAllIconsDialog, and the chosen item comes back through onIconSelected, where it is
 * written to the store and replaces that slot. Color and alpha are previewed live on the grid but
 * reach PersistentStorage only through the save menu item. The exiting and permissionPending flags
 * let onPause tell a planned exit from leaving the app, which ends the whole task and brings the
 * bubble back.
 */
package assistant.android.batman.assistanttouch.dashboard;

import android.Manifest;
import android.app.FragmentManager;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Toast;

import assistant.android.batman.assistanttouch.R;
import assistant.android.batman.assistanttouch.bubble.FloatingBubbleNew;
import assistant.android.batman.assistanttouch.model.ActionItem;
import assistant.android.batman.assistanttouch.database.TouchItemStore;
import assistant.android.batman.assistanttouch.dialog.DisplayAllIconsDialog;
import assistant.android.batman.assistanttouch.util.DebugLog;
import assistant.android.batman.assistanttouch.util.DensityConverter;
import assistant.android.batman.assistanttouch.util.PermissionsForM;
import assistant.android.batman.assistanttouch.util.PersistentStorage;

import java.util.ArrayList;

public class ChangeLayout extends AppCompatActivity implements ConfirmDialog.ConfirmListener, DisplayAllIconsDialog.IconSelectListener {


    private String tag = "ChangeLayout";
    private LinearLayout colorSeekBarLayout;
    private RelativeLayout alphaSeekBarLayout;
    private GridView gridView;
    private SeekBar alphaSeekBar;
    /**
     * Last color from the picker. It is written under BACK_COLOR_VALUE on save only when
     * colorChanged is set.
     */
    public int selectedColor;
    /**
     * Grid alpha from 0 to 1, taken from the seek bar as progress / 100. It is written under
     * BACK_ALPHA_VALUE on save only when alphaChanged is set.
     */
    public float selectedAlpha;
    /**
     * Stage "0" items. The list index is the grid cell, so onIconSelected replaces entries by
     * selectedPosition.
     */
    private ArrayList<ActionItem> primaryLayouts;
    /**
     * Stage "1" items, indexed the same way for the second page.
     */
    private ArrayList<ActionItem> secondaryLayouts;
    private LayoutAdapter adapter = null;

    private RelativeLayout gridContainer;
    private ImageView arrowRight;
    private ImageView arrowLeft;
    /**
     * Cell last tapped, or -1 before any tap. The dialog result carries no position, so
     * onIconSelected reads it from here.
     */
    private int selectedPosition = -1;
    /**
     * 0 while the first page is shown and 1 for the second. It decides which list and stage
     * onIconSelected writes.
     */
    private int currentTab = 0;

    private TouchItemStore database = null;
    private ActionItem selectedItem = null;
    private LinearLayout mainLayout;
    /**
     * Set by the color picker. Together with alphaChanged it decides whether back and home ask for
     * confirmation and which values save writes.
     */
    private boolean colorChanged = false;
    private boolean alphaChanged = false;
    private ScrollView scrollWindow;
    private PersistentStorage preferences = null;
    /**
     * True when the screen is being left on purpose (save, back, confirm, permission dialog), so
     * onPause does not end the task.
     */
    boolean exiting = false;
    /**
     * Set while a screenshot item waits for storage permission. In onPause it makes the bubble be
     * shown again before it is refreshed.
     */
    boolean permissionPending = false;


    /**
     * Checks the storage permission and requests it if it is not granted yet
     */
    private boolean hasStoragePermission() {
        // A true result lets onIconSelected apply the screenshot item at once. Request code 1000
        // is the code that onRequestPermissionsResult checks before retrying.
        String[] permissions = new String[1];
        permissions[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        PermissionsForM permissionsForM = new PermissionsForM(this, permissions, 1000);
        return permissionsForM.requestIfNeeded();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DebugLog.debug(tag, "onCreate called..");

        setContentView(R.layout.change_layout_grid);
        colorSeekBarLayout = (LinearLayout) findViewById(R.id.custom_seekBar_color);
        gridContainer = (RelativeLayout) findViewById(R.id.grid_container);
        mainLayout = (LinearLayout) findViewById(R.id.main_layout);
        alphaSeekBarLayout = (RelativeLayout) findViewById(R.id.custom_seekBar_alpha);
        alphaSeekBar = (SeekBar) findViewById(R.id.alpha_seekBar);
        arrowLeft = (ImageView) findViewById(R.id.arrow_left);
        arrowRight = (ImageView) findViewById(R.id.arrow_right);
        scrollWindow = (ScrollView) findViewById(R.id.scroll_window);
        preferences = PersistentStorage.getInstance(this);

        database = new TouchItemStore(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bitmap bm = DensityConverter.getWallpaperBitmap(this);
        if (bm != null) {
            ViewCompat.setBackground(scrollWindow, new BitmapDrawable(getResources(), bm));
        }

        alphaSeekBar.setBackgroundResource(R.drawable.alpha_rect);
        int pad = DensityConverter.dpToPx(Math.round(getResources().getDimension(R.dimen.size15dp)));
        alphaSeekBarLayout.setPadding(pad, 0, pad, 0);
        // Restores the stored alpha as a 0-100 progress; for example, 0.37 becomes 37. The change
        // listener is attached further down, so this initial progress does not set alphaChanged.
        alphaSeekBar.setProgress(Math.round(preferences.getFloat("BACK_ALPHA_VALUE") * 100));
        // Stage "0" fills the first page and stage "1" the second.
        primaryLayouts = database.loadStage("0");
        secondaryLayouts = database.loadStage("1");

        // Only first-page items with action INVISIBLE get the localized "none" label.
        for (ActionItem item : primaryLayouts) {
            if (item.getAction().equals("INVISIBLE")) {
                item.setName(getString(R.string.none));
            }
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // Each pick previews on the grid at once and marks the color as changed. Nothing is stored
        // until save.
        ColorPickerView colorPickerView = new ColorPickerView(this, new ColorPickerView.ColorListener() {
            @Override
            public void onColorPicked(int color) {
                DebugLog.debug(tag, "color : " + color);
                colorChanged = true;
                gridView.setBackgroundColor(color);
                selectedColor = color;
            }
        });
        colorPickerView.setLayoutParams(params);
        colorSeekBarLayout.addView(colorPickerView, 0);


        alphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                alphaChanged = true;
                // Maps progress to alpha. For example, 45 gives 0.45 and 0 gives 0.
                if (progress > 0) {
                    selectedAlpha = (float) progress / 100;
                } else {
                    selectedAlpha = progress;
                }
                gridView.setAlpha(selectedAlpha);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Reapplies the current alpha at the start and end of a drag, so the grid keeps
                // the last value.
                gridView.setAlpha(selectedAlpha);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                gridView.setAlpha(selectedAlpha);
            }
        });


        // The adapter starts on the first page. The arrow listeners later swap its list.
        adapter = new LayoutAdapter(this, primaryLayouts, currentTab);
        gridView = (GridView) findViewById(R.id.launcher_grid1);
        // The grid starts from the stored color and alpha, so the preview begins at the saved
        // look.
        gridView.setBackgroundColor(preferences.getColor("BACK_COLOR_VALUE"));
        gridView.setAlpha(preferences.getFloat("BACK_ALPHA_VALUE"));
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cell is remembered before the dialog opens because onIconSelected gets only
                // the item.
                selectedPosition = position;
                FragmentManager fm = getFragmentManager();
                DisplayAllIconsDialog dialog = DisplayAllIconsDialog.newInstance(ChangeLayout.this);
                dialog.show(fm, "");
            }
        });

        // The arrow listeners must exist before the performClick below, which replays the switch
        // to the second page.
        setupArrowListeners();
        // A screen recreated with the icon dialog open gets back the tapped cell and its page.
        if (savedInstanceState != null) {
            selectedPosition = savedInstanceState.getInt("selectedPosition", -1);
            if (savedInstanceState.getInt("currentTab") == 1) {
                arrowRight.performClick();
            }
        }
        DensityConverter.logScreen(this, tag);
    }

    /**
     * Switches the grid between the two pages of items
     */
    private void setupArrowListeners() {
        arrowRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentTab = 1;
                arrowLeft.setVisibility(View.VISIBLE);
                arrowRight.setVisibility(View.GONE);
                adapter.setItems(secondaryLayouts);
            }
        });
        arrowLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentTab = 0;
                arrowLeft.setVisibility(View.GONE);
                arrowRight.setVisibility(View.VISIBLE);
                adapter.setItems(primaryLayouts);
            }
        });
    }

    @Override
    public void onIconSelected(ActionItem item) {

        // A screenshot item needs storage permission. It is kept in selectedItem so
        // onRequestPermissionsResult can run this method again with it once permission is granted.
        if ("SCREENSHOT".equals(item.getAction())) {
            selectedItem = item;
            if (!hasStoragePermission()) {
                permissionPending = true;
                // The bubble is hidden while the permission dialog is up. onPause shows it again
                // when permissionPending is set.
                FloatingBubbleNew.hideBubble();
                // keeps onPause from finishing the activity while the permission dialog is shown
                exiting = true;
                return;
            }
        }

        // Writes the item into the tapped cell of the visible page. Stage and position are set
        // before updateItem so the stored row matches the slot, then the list entry and adapter
        // are refreshed. For example, tapping cell 3 on the second page stores the item with stage
        // "1" and position 3 and replaces secondaryLayouts index 3.
        if (currentTab == 0) {
            item.setStage("0");
            item.setPosition(selectedPosition);
            database.updateItem(item);
            primaryLayouts.set(selectedPosition, item);
            adapter.setItems(primaryLayouts);
        } else {
            item.setPosition(selectedPosition);
            item.setStage("1");
            database.updateItem(item);
            secondaryLayouts.set(selectedPosition, item);
            adapter.setItems(secondaryLayouts);
        }

    }

    @Override
    public void onConfirm(boolean isConfirmed) {
        // Declining keeps the screen and its preview. Confirming leaves without writing color or
        // alpha.
        if (isConfirmed) {
            exiting = true;
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Unsaved color or alpha changes ask for confirmation before leaving. Otherwise RESULT_OK
        // is returned.
        if (alphaChanged || colorChanged) {
            ConfirmDialog dialog = new ConfirmDialog();
            dialog.show(this, this, getResources().getString(R.string.discard), getResources().getString(R.string.message), true);
        } else {
            exiting = true;
            // Nothing changed here, so the caller gets RESULT_OK.
            setResult(RESULT_OK);
            super.onBackPressed();
        }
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
            case R.id.save:
                // Only changed values are written, so an untouched setting keeps its stored value.
                if (colorChanged) {
                    preferences.putInt("BACK_COLOR_VALUE", selectedColor);
                }
                if (alphaChanged) {
                    preferences.putFloat("BACK_ALPHA_VALUE", selectedAlpha);
                }
                Toast.makeText(this, getResources().getString(R.string.color_saved), Toast.LENGTH_LONG).show();
                // keeps onPause from treating this as leaving the app
                exiting = true;
                finish();
                break;
            case android.R.id.home:
                    // The up button follows the same rule as back: confirm when there is an
                    // unsaved color or alpha.
                    if (colorChanged || alphaChanged) {
                        ConfirmDialog dialog = new ConfirmDialog();
                        dialog.show(this, this, getResources().getString(R.string.discard), getResources().getString(R.string.message), true);
                    } else {
                        exiting = true;
                        finish();
                    }
                    break;
        }
        // The superclass result is returned for every item, including the ones handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        DebugLog.debug(tag, "onPause called..");

        // leaving the screen any other way closes the whole task
        if (!exiting) {
            // Any unplanned leave with the bubble on refreshes it. If a pending screenshot
            // permission hid the bubble, it is shown first.
            if ("1".equals(preferences.getString("ASSITIVE_TOUCH_STATUS")) && !permissionPending) {
                FloatingBubbleNew.refreshBubble();
            } else if ("1".equals(preferences.getString("ASSITIVE_TOUCH_STATUS"))) {
                FloatingBubbleNew.showBubble(ChangeLayout.this, false);
                FloatingBubbleNew.refreshBubble();
            }
            // finishAffinity exists from API 16. Older versions close only this activity.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                finishAffinity();
            } else {
                finish();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        DebugLog.debug(tag, "onRequestPermissionsResult");
        // The permission flow is over, so a later leave counts as unplanned again. Only a granted
        // result for request 1000 with a stored item replays the choice.
        exiting = false;
        if (requestCode == 1000 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (selectedItem != null)
                onIconSelected(selectedItem);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        DebugLog.debug(tag, "onResume called..");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads both values back, restoring the tapped cell and switching to the second
        // page when needed.
        outState.putInt("selectedPosition", selectedPosition);
        outState.putInt("currentTab", currentTab);
    }
}
