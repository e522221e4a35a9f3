/*
 * Shows the assistive-touch settings screen and drives the floating bubble through
 * FloatingBubbleNew's static calls. Every setting is kept in PersistentStorage under string keys.
 * The on/off state lives in ASSITIVE_TOUCH_STATUS as "1", "0" or unset, and the three toggles are
 * disabled when it goes off and re-enabled when the user turns it back on. The rows that open
 * ChangeLayout or ChangeBubble hide the bubble if it is on, set launchingActivity and start the
 * screen with request code 100; onActivityResult then resumes the bubble and clears the flag.
 * onPause finishes the dashboard unless launchingActivity is set, and onResume clears the flag and
 * re-reads the bubble state and listeners.
 */
package assistant.android.batman.assistanttouch.dashboard;

import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import assistant.android.batman.assistanttouch.R;
import assistant.android.batman.assistanttouch.bubble.FloatingBubbleNew;
import assistant.android.batman.assistanttouch.database.TouchItemStore;
import assistant.android.batman.assistanttouch.startup.StartupTasks;
import assistant.android.batman.assistanttouch.util.DebugLog;
import assistant.android.batman.assistanttouch.util.DensityConverter;
import assistant.android.batman.assistanttouch.util.DevicePolicyAdmin;
import assistant.android.batman.assistanttouch.util.PersistentStorage;

public class DashboardNew extends AppCompatActivity implements AccessUsageDialog.AccessUsageListener {


    private CheckBox showNotificationCheck;
    private Switch fixedSwitch;
    private Switch longTapSwitch;
    private RelativeLayout changeLayoutContainer;
    private RelativeLayout bubbleColorContainer;
    private RelativeLayout windowSettingContainer;
    private RelativeLayout windowColorContainer;
    private RelativeLayout fixedContainer;
    private RelativeLayout longTapContainer;
    private ImageView bubbleOn;
    private TextView statusText;
    private TextView titleText;
    private String tag = "DashboardNew";
    private Context context;
    private PersistentStorage prefs = null;

    /**
     * True while this screen hands off to another activity (an editor, overlay settings, or back
     * navigation), so onPause does not call finish.
     */
    boolean launchingActivity = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboard_settings);
        context = this;
        prefs = PersistentStorage.getInstance(context);

        showNotificationCheck = (CheckBox) findViewById(R.id.assistantStatus);
        fixedSwitch = (Switch) findViewById(R.id.fixedswitch);
        longTapSwitch = (Switch) findViewById(R.id.longswitch);
        changeLayoutContainer = (RelativeLayout) findViewById(R.id.change_layout_container);
        bubbleColorContainer = (RelativeLayout) findViewById(R.id.bubble_color_container);
        windowSettingContainer = (RelativeLayout) findViewById(R.id.window_setting_container);
        windowColorContainer = (RelativeLayout) findViewById(R.id.window_color_container);
        fixedContainer = (RelativeLayout) findViewById(R.id.fixed_container);
        longTapContainer = (RelativeLayout) findViewById(R.id.longtap_container);
        bubbleOn = (ImageView) findViewById(R.id.bubble_on);
        statusText = (TextView) findViewById(R.id.tv_switch);
        titleText = (TextView) findViewById(R.id.floating_apps_title);

        // Default items are written to the store only on the first run. The flag stops a later
        // onCreate from seeding them again.
        if (!prefs.getBoolean("DB_INITIALIZED", false)) {
            new TouchItemStore(this).saveDefaults();
            prefs.putBoolean("DB_INITIALIZED", true);
        }
        setupLongTap();
        setupWindowButtons();
        setupBubbleButtons();
        setupFixedPosition();
        setupLongTap();
        // When overlays are not allowed, this unchecks the notification box and shows
        // AccessUsageDialog. The answer arrives later in onConfirm.
        checkOverlayPermission();
        updateBubbleState();
        setupNotificationToggle();
        try {
            // prepare runs before start. An exception from either is caught here so the rest of
            // onCreate still runs.
            StartupTasks.prepare(context);
            StartupTasks.start(context);
        } catch (Exception e) {

        }


        DensityConverter.logScreen(this, tag);
        titleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Tries the store-app scheme first. When no activity handles it,
                    // ActivityNotFoundException leads to the web page instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.companionapp")));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.companionapp")));
                }
            }
        });
    }

    private void updateBubbleState() {
        try {

            // prefs is set in onCreate. The guard also covers calls that may come before it, since
            // onResume calls this method too.
            if (prefs == null) {
                prefs = PersistentStorage.getInstance(context);
            }
            String status = prefs.getString("ASSITIVE_TOUCH_STATUS");
            // "1" shows the bubble as on, and "0" shows it as off and disables the toggles.
            if ("1".equals(status)) {
                bubbleOn.setImageResource(R.drawable.circle_green);
                statusText.setText(R.string.on);
                FloatingBubbleNew.showBubble(context, false);
            } else if ("0".equals(status)) {
                bubbleOn.setImageResource(R.drawable.circle_red);
                statusText.setText(R.string.off);
                disableToggles();
            } else {
                // An unset status, as on a first run, is switched on and stored as "1" only when
                // drawing over other apps is possible. Otherwise the indicator is left as it is.
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && Settings.canDrawOverlays(context)) || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    bubbleOn.setImageResource(R.drawable.circle_green);
                    statusText.setText(R.string.on);
                    FloatingBubbleNew.showBubble(context, false);
                    prefs.putString("ASSITIVE_TOUCH_STATUS", "1");
                }
            }

            bubbleOn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // On API N and up, a missing overlay permission sends the user to the
                    // permission dialog instead of toggling.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !Settings.canDrawOverlays(context)) {
                        checkOverlayPermission();
                    } else if ("0".equals(prefs.getString("ASSITIVE_TOUCH_STATUS"))) {
                        FloatingBubbleNew.refreshBubble();
                        bubbleOn.setImageResource(R.drawable.circle_green);
                        statusText.setText(R.string.on);
                        FloatingBubbleNew.showBubble(context, false);
                        fixedSwitch.setEnabled(true);
                        longTapSwitch.setEnabled(true);
                        showNotificationCheck.setEnabled(true);
                        prefs.putString("ASSITIVE_TOUCH_STATUS", "1");
                    } else {
                        // Any status other than "0" is turned off. The bubble is hidden only if it
                        // was "1", but the toggles are disabled, the notification removed and "0"
                        // stored in every case.
                        if ("1".equals(prefs.getString("ASSITIVE_TOUCH_STATUS"))) {
                            bubbleOn.setImageResource(R.drawable.circle_red);
                            statusText.setText(R.string.off);
                            FloatingBubbleNew.hideBubble();
                        }
                        disableToggles();
                        FloatingBubbleNew.removeNotification(context);
                        prefs.putString("ASSITIVE_TOUCH_STATUS", "0");

                    }
                }
            });
        } catch (Exception e) {
            DebugLog.debug(tag, "Bubble on off Status :" + e);
        }

    }

    /**
     * Greys out the three controls while the bubble is off. Only the turn-on branch of the bubble
     * click enables them again.
     */
    private void disableToggles() {
        fixedSwitch.setEnabled(false);
        longTapSwitch.setEnabled(false);
        showNotificationCheck.setEnabled(false);
    }

    private void setupWindowButtons() {
        try {

            windowSettingContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if ("1".equals(prefs.getString("ASSITIVE_TOUCH_STATUS"))) {
                        // The bubble is hidden only when it is on. onActivityResult calls
                        // resumeBubble for every return.
                        FloatingBubbleNew.hideBubble();
                    }
                    // Set before starting so the onPause that follows keeps the dashboard alive.
                    // Request code 100 is never checked in onActivityResult.
                    launchingActivity = true;
                    Intent intent = new Intent(context, ChangeLayout.class);
                    DashboardNew.this.startActivityForResult(intent, 100);
                }
            });
            // This row opens the same ChangeLayout screen as the one above.
            windowColorContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if ("1".equals(prefs.getString("ASSITIVE_TOUCH_STATUS"))) {
                        FloatingBubbleNew.hideBubble();
                    }
                    launchingActivity = true;
                    Intent intent = new Intent(context, ChangeLayout.class);
                    DashboardNew.this.startActivityForResult(intent, 100);

                }
            });


        } catch (Exception e) {
            DebugLog.error(tag, "handleAssistiveTouchSize Exception: " + e);
        }
    }

    private void setupBubbleButtons() {
        try {
            // Both bubble rows open ChangeBubble the same way the window rows open ChangeLayout.
            // onResume calls this again, which replaces the listeners instead of adding more.
            changeLayoutContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if ("1".equals(prefs.getString("ASSITIVE_TOUCH_STATUS"))) {
                        FloatingBubbleNew.hideBubble();
                    }
                    launchingActivity = true;
                    Intent intent = new Intent(context, ChangeBubble.class);
                    DashboardNew.this.startActivityForResult(intent, 100);
                }
            });

            bubbleColorContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if ("1".equals(prefs.getString("ASSITIVE_TOUCH_STATUS"))) {
                        FloatingBubbleNew.hideBubble();
                    }
                    launchingActivity = true;
                    Intent intent = new Intent(context, ChangeBubble.class);
                    DashboardNew.this.startActivityForResult(intent, 100);
                }
            });

        } catch (Exception e) {
            DebugLog.error(tag, "handleBubbleChange Exception: " + e);
        }
    }

    private void setupFixedPosition() {
        try {
            boolean locationFixed = prefs.getBoolean("LOCATION_FIXED", false);
            // The switch is set from LOCATION_FIXED before its listener is attached, so restoring
            // it writes nothing.
            if (locationFixed) {
                fixedSwitch.setChecked(true);
            } else {
                fixedSwitch.setChecked(false);
            }

            fixedSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    DebugLog.debug(tag, "location enabled :" + isChecked);
                    // Every checked change, whether from the user or from setChecked, writes
                    // LOCATION_FIXED and refreshes the bubble.
                    if (isChecked) {
                        prefs.putBoolean("LOCATION_FIXED", true);

                    } else {
                        prefs.putBoolean("LOCATION_FIXED", false);
                    }

                    FloatingBubbleNew.refreshBubble();


                }
            });


            fixedContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A row tap turns fixed position on only when it is off and the switch is
                    // enabled. Every other case, including a disabled switch, turns it off.
                    // setChecked also fires the switch listener when the state changes.
                    if (!fixedSwitch.isChecked() && fixedSwitch.isEnabled()) {
                        fixedSwitch.setChecked(true);
                        prefs.putBoolean("LOCATION_FIXED", true);
                    } else {
                        fixedSwitch.setChecked(false);
                        prefs.putBoolean("LOCATION_FIXED", false);
                    }
                    FloatingBubbleNew.refreshBubble();


                }
            });
        } catch (Exception e) {
            DebugLog.error(tag, "handleAssistiveTouchSize Exception: " + e);
        }
    }

    private void setupLongTap() {
        try {

            // Restores the switch from LONG_TAP. The first of the two calls in onCreate attaches
            // the listeners only after this.
            boolean longTap = prefs.getBoolean("LONG_TAP", false);
            if (longTap) {
                longTapSwitch.setChecked(true);
            } else {
                longTapSwitch.setChecked(false);
            }

            longTapContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same rule as the fixed-position row: on only when off and enabled, otherwise
                    // off.
                    if (!longTapSwitch.isChecked() && longTapSwitch.isEnabled()) {
                        longTapSwitch.setChecked(true);
                        prefs.putBoolean("LONG_TAP", true);
                    } else {
                        longTapSwitch.setChecked(false);
                        prefs.putBoolean("LONG_TAP", false);
                    }

                }
            });

            longTapSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    DebugLog.debug(tag, "longtap enabled :" + isChecked);
                    if (isChecked) {
                        // Both branches store the new checked state under LONG_TAP.
                        prefs.putBoolean("LONG_TAP", isChecked);

                    } else {
                        prefs.putBoolean("LONG_TAP", isChecked);
                    }

                }
            });


        } catch (Exception e) {
            DebugLog.error(tag, "handleAssistiveTouchSize Exception: " + e);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.uninstal_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @SuppressWarnings("deprecation")

    private void uninstallApp() {
        try {
            DevicePolicyManager policyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            // The app's device-admin component is removed before asking to uninstall, because
            // Android does not uninstall a package that is still an active device admin.
            ComponentName adminComponent = new ComponentName(context, DevicePolicyAdmin.MyDevicePolicyReceiver.class);
            policyManager.removeActiveAdmin(adminComponent);
            Uri packageURI = Uri.parse("package:" + getPackageName());
            // ACTION_DELETE on this package opens the system uninstall prompt. Any exception is
            // only logged.
            Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
            startActivity(uninstallIntent);
        } catch (Exception e) {
            DebugLog.error(tag, "Uninstall exception: " + e);
        }
    }

    private void checkOverlayPermission() {
        boolean permission = false;
        // Below API N overlays count as allowed. From N up, canDrawOverlays decides.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && Settings.canDrawOverlays(context)) || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            permission = true;
        }
        DebugLog.debug(tag, "permission : " + permission);
        if (!permission) {
            // Only the box is unchecked here. SHOW_NOTIFICATION_STATUS keeps its stored value.
            showNotificationCheck.setChecked(false);
            AccessUsageDialog.newInstance(this).show(getSupportFragmentManager(), "AccessUsageActivity");
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs for every request code, both 100 from the editors and 10 from overlay settings, so
        // the bubble is resumed after any return.
        FloatingBubbleNew.resumeBubble(context);
        launchingActivity = false;
    }

    @Override
    public void onConfirm() {
        // Keeps onPause from finishing the dashboard while the overlay settings screen is open.
        launchingActivity = true;

        startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())), 10);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The superclass has already started finishing. The flag only stops onPause from calling
        // finish a second time.
        launchingActivity = true;
    }

    public void setupNotificationToggle() {
        try {

            if (prefs == null) {
                prefs = PersistentStorage.getInstance(context);
            }

            // The box shows the stored notification preference through getBooleanOrTrue.
            showNotificationCheck.setChecked(prefs.getBooleanOrTrue("SHOW_NOTIFICATION_STATUS"));
            DebugLog.debug(tag,"persist value :"+prefs.getBooleanOrTrue("SHOW_NOTIFICATION_STATUS"));

            showNotificationCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DebugLog.debug(tag, "Check value :" + showNotificationCheck.isChecked());
                    DebugLog.debug(tag,"persist value before :"+prefs.getBooleanOrTrue("SHOW_NOTIFICATION_STATUS"));
                    // A CheckBox toggles before its click listener runs, so isChecked is already
                    // the new state that gets stored.
                    prefs.storeBoolean("SHOW_NOTIFICATION_STATUS", showNotificationCheck.isChecked());
                    DebugLog.debug(tag,"persist value after :"+prefs.getBooleanOrTrue("SHOW_NOTIFICATION_STATUS"));
                    DebugLog.debug(tag, "Notification :" + showNotificationCheck.isChecked());
                    // The notification is removed or shown to match the stored choice.
                    if (!showNotificationCheck.isChecked()) {
                        FloatingBubbleNew.removeNotification(context);
                    } else {
                        FloatingBubbleNew.showNotification(context);
                    }
                }
            });
        } catch (Exception e) {
            DebugLog.error(tag, "handleAssistiveTouchSize Exception in SettingTab: " + e);

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The uninstall item is the only one handled. Others go straight to the superclass.
            case R.id.uninstallLayout:
                uninstallApp();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Leaving for anything other than a launched activity or back navigation closes the
        // dashboard.
        if (!launchingActivity) {
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the hand-off flag and reapplies status, bubble rows and notification box, since
        // the bubble may have changed while another screen was open.
        launchingActivity = false;
        updateBubbleState();
        setupBubbleButtons();
        setupNotificationToggle();
    }

    @Override
    public void onStop() {
        super.onStop();
    }


}
