/*
 * Shows a full-screen overlay menu of action tiles. It also runs the tile actions and keeps every
 * piece of state in static fields. initialize stores the context, the starting mode, the listener
 * and the style preferences, and showMenu then builds the overlay, loads the tiles for the mode
 * and wires the grid listeners. A tap dispatches on item type and action string. Toggles rebuild
 * the tapped tile in touchItems, navigation tiles swap the grid contents and mode, and the other
 * tiles close the menu and start an activity. hideMenu removes the overlay, notifies the bubble
 * side and calls reset(), which nulls most view and list fields, so delayed or background work
 * must not assume those fields survive.
 */
package assistant.android.batman.assistanttouch.overlay;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import assistant.android.batman.assistanttouch.R;
import assistant.android.batman.assistanttouch.bubble.BubbleListener;
import assistant.android.batman.assistanttouch.bubble.FloatingBubbleNew;
import assistant.android.batman.assistanttouch.dashboard.AppListAdapter;
import assistant.android.batman.assistanttouch.dashboard.ScreenShotActivity;
import assistant.android.batman.assistanttouch.database.SecuredAppStore;
import assistant.android.batman.assistanttouch.database.TouchItemStore;
import assistant.android.batman.assistanttouch.database.TouchItemsDbHelper;
import assistant.android.batman.assistanttouch.model.ActionItem;
import assistant.android.batman.assistanttouch.model.SecuredApp;
import assistant.android.batman.assistanttouch.util.DebugLog;
import assistant.android.batman.assistanttouch.util.DensityConverter;
import assistant.android.batman.assistanttouch.util.DevicePolicyAdmin;
import assistant.android.batman.assistanttouch.util.FloatingAppsRemovedDialog;
import assistant.android.batman.assistanttouch.util.ItemIconLoader;
import assistant.android.batman.assistanttouch.util.PersistentStorage;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public final class FloatingMenu {
    /**
     * Set only by initialize and read by nearly every method, so initialize must run first or
     * those calls throw.
     */
    private static Context context;
    private static String logTag="FloatingIcons";
    /**
     * Only ensureAccessibilityEnabled writes this here, and only to true, after it finds the
     * service enabled.
     */
    public static boolean accessibilityEnabled=false;

    /**
     * Adapter of the launcher grid. Toggles replace one element of touchItems by grid position and
     * hand the list back through setItems. reset() nulls it.
     */
    private static OptionsAdapter adapter=null;
    private static PersistentStorage preferences;
    /**
     * Built by AppLoadTask.showAppList for the app list. reset() leaves it in place until the next
     * load replaces it.
     */
    private static AppListAdapter allAppsAdapter=null;
    /**
     * Created lazily in showMenu and nulled by reset(), so each opening after a close gets a new
     * store.
     */
    private static TouchItemStore itemStore=null;
    /**
     * touchItems is the list that toggle methods index by grid position, favoriteItems backs the
     * favorites page, and appItems is rebuilt on each app load.
     */
    private static ArrayList<ActionItem> touchItems,favoriteItems,appItems;
    private static GridView launcherGrid;
    private static GridView allAppsGrid;
    private static GridView customAppsGrid;
    private static ProgressBar progressBar;
    private static View menuView;
    private static LinearLayout brightnessLayout;
    private static AudioManager audioManager;
    private static AudioManager ringerAudioManager;
    private static ActionItem ringerItem=null;
    private static RelativeLayout allAppsLayout;
    private static RelativeLayout gridContainer;
    /**
     * Page selector. "1" is device items, "2" is favorites and "3" is the brightness panel. Any
     * other value, "0" included, is passed to itemStore.loadStage as a stage name. reset() does
     * not clear it.
     */
    private static String mode="0";//default mode is 0.
    /**
     * Written only when the BRIGHTNESS tile opens the panel. The panel's back arrow restores page
     * "1" or "0" from it.
     */
    private static String previousMode="0";//default mode is 0.
    /**
     * Legacy torch state below API 23: a non-null camera means the torch was switched on by this
     * class.
     */
    private static Camera camera=null;
    private static Camera.Parameters cameraParameters=null;
    /**
     * On API 23 and later, a non-null cameraManager is what toggleTorch treats as the torch being
     * on.
     */
    private static CameraManager cameraManager=null;
    private static QuickActionOverlayView overlayView;
    private static BubbleListener bubbleListener;
    /**
     * Grid index of the favorites slot being filled. A chosen app stores this value as its
     * position, and loadFavorites uses it as the list index.
     */
    private static int selectedPosition=0;
    private static boolean showingApps=false;
    /**
     * Decides in showAppList whether loaded apps become type-4 items that fill a slot or type-2
     * items that launch.
     */
    private static boolean editingSlot=false;
    /**
     * Fetched again on every showMenu because reset() nulls it.
     */
    private static WindowManager windowManager;


    /**
     * Must be called before showMenu(). A null listener makes hideMenu() fall back to
     * FloatingBubbleNew.showBubble().
     */
    public static void initialize(Context ctx, String mod, BubbleListener listener, PersistentStorage persistentStorage){


        // Nothing is built here. showMenu reads these fields when it runs, so a later initialize
        // changes the next opening only.
        context=ctx;
        mode=mod;
        preferences=persistentStorage;


        bubbleListener=listener;



    }


    public static void showMenu() {

        // All setup shares one try. An exception after addView leaves the overlay on screen with
        // only the listeners wired so far, and it is only logged.
        try {

            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

            // The type and flag given here are placeholders: the version check below replaces the
            // type, and the not-focusable flag is cleared again.
            WindowManager.LayoutParams params =
                    new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                            WindowManager.LayoutParams.MATCH_PARENT,
                            WindowManager.LayoutParams.TYPE_PHONE,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSPARENT);



            /*
            The overlay window type depends on the API level
             */
            if (Build.VERSION.SDK_INT<=Build.VERSION_CODES.M) {
                // TYPE_TOAST up to SDK 23. Above it, as for the bubble, TYPE_PHONE and from SDK 26
                // TYPE_APPLICATION_OVERLAY, which take touches.
                params.type = WindowManager.LayoutParams.TYPE_TOAST;
            } else {
                params.type = Build.VERSION.SDK_INT>=Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
            }


            /*
            Let the menu view take focus
             */
            params.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

            // No dim is applied to the content behind the menu.
            params.dimAmount = 0.0f;
            params.gravity = Gravity.CENTER;



            /*
            Initialize the quickActionOverlayView with current context and a listener
            that closes the menu when the overlay is dismissed
            */
            overlayView = new QuickActionOverlayView(context, new QuickActionOverlayView.OnOverlayDismissedListener() {


                @Override
                public void onDismiss() {
                    // hideMenu nulls overlayView after removing it, so a dismissal that arrives
                    // after a close removes nothing twice.
                    hideMenu();
                }


            });

            /*
            Any touch on the quickActionOverlayView closes the menu
             */

            overlayView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // Only touches that no child consumed arrive here. Clickable children such as
                    // the grids and the empty click listeners keep taps inside the menu, while
                    // taps on the bare overlay close it.
                    hideMenu();
                    // Returning true consumes the touch, so nothing under the overlay receives it.
                    return true;
                }


            });


            /*
            Add quickActionOverlayView to the window
             */
            windowManager.addView(overlayView, params);


            // inflate with a root attaches the layout to the overlay and returns the root.
            // menuView is therefore the overlay itself, and the findViewById calls search its
            // children.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


            /*
            Inflate our layout to the quickActionOverlayView
             */

            menuView = inflater.inflate(R.layout.new_icons_layout, overlayView);


            /*
            Get handles on linear layout,grid view,progress bar,all apps grid view
             */

            launcherGrid=(GridView)menuView.findViewById(R.id.new_launcher_grid);
            allAppsGrid=(GridView)menuView.findViewById(R.id.all_apps_grid);
            brightnessLayout=(LinearLayout)menuView.findViewById(R.id.brightnesslayout);
            allAppsLayout=(RelativeLayout)menuView.findViewById(R.id.all_apps_main);
            gridContainer=(RelativeLayout)menuView.findViewById(R.id.new_grid_container);
            progressBar=(ProgressBar)menuView.findViewById(R.id.loading_spinner);
            customAppsGrid=(GridView)menuView.findViewById(R.id.custom_apps_grid);

            // The click listener does nothing, but it makes the panel consume taps so they never
            // reach the overlay's touch listener and close the menu.
            brightnessLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });



            // Reused while the menu stays open, and replaced after reset() nulls it.
            if(itemStore==null){
                itemStore=new TouchItemStore(context);
            }

        /*
        Load either home items or items depending on the mode
         */
            touchItems=new ArrayList<ActionItem>();

            // Mode "3" leaves touchItems empty, so the grid adapter starts with no tiles while the
            // brightness panel shows.
            switch (mode){


                case "1":
                    // loadDeviceItems also sets mode to "1", shows the grid and assigns touchItems
                    // itself.
                    touchItems=loadDeviceItems();
                    break;

                case "2":
                    // Builds a fresh nine-slot list from the stored favorite apps. It does not
                    // read itemStore.
                    touchItems=loadFavorites(context);
                    break;

                case "3":
                    launcherGrid.setVisibility(View.GONE);
                    brightnessLayout.setVisibility(View.VISIBLE);
                    showBrightnessPanel();

                    break;

                default:
                    // The mode string itself is the stage name, so "0" and any unrecognised value
                    // both go to the store.
                    touchItems=itemStore.loadStage(mode);
                    break;
            }

            // INVISIBLE entries stay in the list so the other tiles keep their positions, but they
            // are disabled and both click handlers skip them. For device items this repeats what
            // loadDeviceItems already did.
            for(ActionItem a:touchItems){
                if(a.getAction().equals("INVISIBLE")){
                    a.setEnabled(false);
                }
            }
        /*
           Pass items with their icons to the options adapter.
         */


            adapter=new OptionsAdapter(context,new ItemIconLoader().loadIcons(context,touchItems));


            DebugLog.debug(logTag,"touchItemsAdapter :"+adapter);


            // The grid shows tiles in list order, so a click position is also the index into the
            // list the adapter holds.
            launcherGrid.setAdapter(adapter);



       /*

       ALL Action items listeners
       */


            launcherGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    // Read from the launcher adapter, so the item matches what is drawn at this
                    // position on whichever page is showing.
                    ActionItem actionItem=(ActionItem)adapter.getItem(position);

                    if(actionItem.isEnabled()){


                        // Only type 2, an app tile, reacts to a long press. It reopens the app
                        // picker so a different app can take that slot.
                        switch (actionItem.getType()){
                            case 0:
                                break;
                            case 1:
                                break;
                            case 2:
                                // The picked app is stored as a favorite and the favorites page is
                                // redrawn, so mode moves to "2" whatever page was showing.
                                mode="2";
                                // The grid index becomes the stored position of the new app.
                                // loadFavorites then places it at this index in its nine-item
                                // list.
                                selectedPosition=position;
                                editingSlot=true;
                                progressBar.setVisibility(View.VISIBLE);

                                AppLoadTask task=new AppLoadTask();
                                // The empty array is passed through only to satisfy execute;
                                // loadInstalledApps never reads it.
                                task.execute(new Integer[0]);
                                // Returning true consumes the press, so the grid does not also
                                // fire the click listener for the same gesture. The other types
                                // return false.
                                return true;

                            case 3:
                                break;
                        }



                    }
                    return false;
                }
            });



            launcherGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {


                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    final ActionItem item=(ActionItem)adapter.getItem(position);


                    // Disabled tiles, such as INVISIBLE placeholders, ignore taps entirely.
                    if(item.isEnabled()){



                        switch (item.getType()) {



                            // Type 1 is an empty plus slot on the favorites page. Tapping it loads
                            // installed apps with editingSlot set, so the choice fills this slot
                            // through the type-4 branch of the app list.
                            case 1:

                                mode="2";
                                selectedPosition=position;
                                showingApps=false;
                                editingSlot=true;
                                progressBar.setVisibility(View.VISIBLE);

                                AppLoadTask task=new AppLoadTask();
                                task.execute(new Integer[0]);


                                break;
                            case 0:
                                // Type 0 tiles dispatch on the action string, tried in order. The
                                // lock tile is the only one matched by its label, compared with
                                // the lock string resource.
                                if ("BACK".equals(item.getAction())) {

                                    mode = "0";
                                    // touchItems is replaced as well as the adapter contents, so
                                    // later toggles on this page index the list that is on screen.
                                    touchItems = itemStore.loadStage("0");

                                    adapter.setItems(new ItemIconLoader().loadIcons(context, touchItems));
                                } else if ("DEVICE".equals(item.getAction())) {

                                    mode = "1";

                                    // loadDeviceItems assigns touchItems and mode itself, so only
                                    // the adapter needs updating here.
                                    adapter.setItems(new ItemIconLoader().loadIcons(context, loadDeviceItems()));

                                } else if ("RINGER".equals(item.getAction())) {

                                    // Toggles keep the menu open and rewrite only the tapped tile.
                                    toggleRinger(position);
                                } else if ("HOME".equals(item.getAction())) {
                                    goHome();
                                } else if ("FAVORITE".equals(item.getAction())) {

                                    mode = "2";
                                    favoriteItems = loadFavorites(context);
                                    // On this page favoriteItems backs the grid and touchItems
                                    // keeps the previous page's list. The icon loader is not run
                                    // here.
                                    adapter.setItems(favoriteItems);
                                } else if ("APP_BACK".equals(item.getAction())) {
                                    // The menu closes first so the accessibility settings screen,
                                    // if opened, is not under the overlay.
                                    closeAndEnableAccessibility();
                                } else if (context.getString(R.string.lock).equals(item.getLabel())) {
                                    lockScreen(context);

                                } else if ("WIFI".equals(item.getAction())) {
                                    toggleWifi(position);
                                } else if ("BLUETOOTH".equals(item.getAction())) {
                                    toggleBluetooth(position);

                                } else if ("BRIGHTNESS".equals(item.getAction())) {


                                    // Saved before mode changes to "3", so the panel's back arrow
                                    // knows which page to rebuild.
                                    previousMode=mode;

                                    mode = "3";
                                    launcherGrid.setVisibility(View.GONE);
                                    brightnessLayout.setVisibility(View.VISIBLE);


                                    showBrightnessPanel();

                                } else if ("TORCH".equals(item.getAction())) {
                                    toggleTorch(position);
                                } else if ("LOCATION".equals(item.getAction())) {
                                    toggleLocation(position);
                                } else if ("VOLUMEUP".equals(item.getAction())) {
                                    // Two adjustments on each tap: one on the stream the system
                                    // picks, with a sound, and one on the music stream, with the
                                    // volume UI shown.
                                    audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                                    audioManager.adjustVolume(AudioManager.ADJUST_RAISE, AudioManager.FLAG_PLAY_SOUND);
                                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                                } else if ("VOLUMEDOWN".equals(item.getAction())) {
                                    audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                                    audioManager.adjustVolume(AudioManager.ADJUST_LOWER, AudioManager.FLAG_PLAY_SOUND);
                                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                                } else if ("ROTATION".equals(item.getAction())) {

                                    toggleRotation(position);

                                } else if ("RECENT".equals(item.getAction())) {
                                    openRecents();
                                } else if ("PHONE_SETTINGS".equals(item.getAction())) {

                                    // The menu closes before the settings screen starts, so the
                                    // overlay does not cover it.
                                    hideMenu();
                                    Intent intent = new Intent(
                                            android.provider.Settings.ACTION_SETTINGS);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                    context.startActivity(intent);

                                } else if ("AIRPLANE".equals(item.getAction())) {
                                    hideMenu();
                                    // A missing airplane-mode screen is swallowed. The menu is
                                    // already closed at that point.
                                    try {

                                        Intent intent = new Intent(
                                                android.provider.Settings.ACTION_AIRPLANE_MODE_SETTINGS);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                        context.startActivity(intent);
                                    } catch (ActivityNotFoundException e) {
                                    }
                                }

                                else if ("RAM".equals(item.getAction())) {


                                }
                                else if ("DATA".equals(item.getAction())) {
                                    // Opens the data roaming settings screen after closing the
                                    // menu. An activity failure here is not caught.
                                    hideMenu();
                                    Intent i = new Intent();
                                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    i.setAction(android.provider.Settings.ACTION_DATA_ROAMING_SETTINGS);
                                    context.startActivity(i);
                                }
                                else if ("APPS".equals(item.getAction())) {
                                    // This is not slot editing, so the loaded apps become type-2
                                    // tiles that launch the app when tapped.
                                    showingApps = true;
                                    editingSlot = false;
                                    progressBar.setVisibility(View.VISIBLE);
                                    AppLoadTask allAppsTask = new AppLoadTask();
                                    allAppsTask.execute(new Integer[0]);
                                }
                                else if ("CAMERA".equals(item.getAction())) {
                                    hideMenu();
                                    // The image-capture action is given as a literal string, and
                                    // the flag is needed because the start comes from a
                                    // non-activity context.
                                    Intent i = new Intent("android.media.action.IMAGE_CAPTURE");

                                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                    context.startActivity(i);
                                }
                                else if ("CUSTOM".equals(item.getAction())) {



                                    // Clearing a custom tile saves a disabled INVISIBLE item with
                                    // a plus icon in its place. The load loop in showMenu disables
                                    // such items again on the next opening.
                                    DebugLog.debug(logTag, "app removed...");
                                    hideMenu();
                                    // mode survives reset(), so stage(mode) still names the page
                                    // the tile was on, and position keeps the tile's grid index.
                                    ActionItem removedItem = new ActionItem.Builder(null, false, 0,
                                            "INVISIBLE").position(position).stage(mode)
                                            .setIcon(R.drawable.ic_add_black_24dp).build();



                                    // hideMenu() above calls reset(), which nulls itemStore. A
                                    // store of its own saves the slot, so the next opening loads
                                    // the stage afresh.
                                    new TouchItemStore(context).updateItem(removedItem);

                                    Intent i = new Intent(context, FloatingAppsRemovedDialog.class);
                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(i);

                                }


                                else if ("POWER_OFF".equals(item.getAction())) {
                                    // For POWER_OFF and NOTIFICATION this class only checks the
                                    // accessibility service, opening its settings if needed, and
                                    // closes the menu a second later.
                                    openPowerDialog();
                                } else if ("NOTIFICATION".equals(item.getAction())) {
                                    openNotificationShade();
                                }
                                else if ("SCREENSHOT".equals(item.getAction())) {
                                    // removeOverlay only takes the view out of the window. The
                                    // listener is not told and the fields are not reset before the
                                    // screenshot activity starts.
                                    removeOverlay();
                                    Intent i = new Intent(context, ScreenShotActivity.class);
                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(i);
                                }
                                else if ("HOTSPOT".equals(item.getAction())) {
                                    refreshHotspotItem(position, context);
                                }

                                break;




                            // Type 2 is an app tile. The menu closes, then the app's launch intent
                            // starts.
                            case 2:


                                hideMenu();
                                // The launch intent comes from the package manager for the stored
                                // package name.
                                Intent launchIntent = context.getPackageManager()
                                        .getLaunchIntentForPackage(item.getApp().getPackageName());
                                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                context.startActivity(launchIntent);
                                break;
                            // Type 3 is the back arrow on the favorites page, which returns to
                            // stage "0" the same way BACK does.
                            case 3:

                                mode="0";
                                touchItems=itemStore.loadStage("0");

                                adapter.setItems(new ItemIconLoader().loadIcons(context,touchItems));


                                break;



                        }

                    }


                }

            });

            // Wired after the grid listeners. Its errors are swallowed on their own, so a missing
            // view does not stop the setup below.
            setupAllAppsBackButtons();



              /*all apps layout listener*/

            allAppsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Items here come from allAppsAdapter, which showAppList built as either type
                    // 4 or type 2 depending on editingSlot.
                    final ActionItem item=(ActionItem)allAppsAdapter.getItem(position);


                    if(item.isEnabled()){



                        switch (item.getType()) {
                            case 1:
                                break;


                            // Type 4 means a slot is being filled. The app gets the remembered
                            // slot index and is stored, and loadFavorites rereads the store so the
                            // app appears at that index.
                            case 4:
                                SecuredApp app=item.getApp();

                                app.setPosition(selectedPosition);

                                new SecuredAppStore(context).store(app);
                                favoriteItems=loadFavorites(context);

                                adapter.setItems(favoriteItems);


                                // The list closes and the grid returns, now showing the refreshed
                                // favorites.
                                allAppsLayout.setVisibility(View.GONE);
                                launcherGrid.setVisibility(View.VISIBLE);


                                break;

                            // Type 2 in the app list launches the app, as on the launcher grid.
                            case 2:

                                hideMenu();


                                Intent launchIntent=context.getPackageManager()
                                        .getLaunchIntentForPackage(item.getApp().getPackageName());


                                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);


                                context.startActivity(launchIntent);


                                break;
                            case 3:
                                break;
                        }

                    }

                }


            });



            // Runs last because it needs the grid and panel views found above.
            applyMenuStyle();



        }catch(Exception exp){DebugLog.error(logTag,"exp"+exp);

        }

    }



    public static void removeOverlay(){

        // Does not null overlayView or notify anyone. Only hideMenu does the full close.
        if(windowManager!=null){
            windowManager.removeView(overlayView);
        }

    }

    /**
     * The back arrow returns from the app list to the grid and reloads touchItems for the page
     * it shows. The container's empty click listener only stops taps on it from reaching the
     * overlay and closing the menu.
     */
    private static void setupAllAppsBackButtons(){
        try {
            ImageView backButton = (ImageView) menuView.findViewById(R.id.all_apps_back);
            LinearLayout backButtonContainer = (LinearLayout) menuView.findViewById(R.id.back_container);

            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    allAppsLayout.setVisibility(View.GONE);
                    launcherGrid.setVisibility(View.VISIBLE);

                    // Only touchItems is refreshed for the current mode. The adapter keeps the
                    // tiles it already showed, since the grid was hidden but not changed while the
                    // list was open.
                    touchItems = itemStore.loadStage(mode);


                }
            });

            backButtonContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                }
            });
        }catch(Exception exp){}
    }

    private static void openPowerDialog(){

        try {
            // The Handler binds to the calling thread's looper, which is the UI thread when a tile
            // click calls this. hideMenu runs one second later while the accessibility check runs
            // at once.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideMenu();
                }
            }, 1000);


            ensureAccessibilityEnabled();

        }catch(Exception exp){}
    }

    private static void openNotificationShade(){
        try {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideMenu();
                }
            }, 1000);

            ensureAccessibilityEnabled();
        }catch(Exception exp){}
    }

    private static void openRecents(){
        try {
            // Android 4.1 and older targets one system UI component, 4.2 to 4.4 another, and
            // Lollipop and later use the accessibility service instead.
            Intent first = new Intent("com.android.systemui.recent.action.TOGGLE_RECENTS");
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                first.setComponent(new ComponentName("com.android.systemui",
                        "com.android.internal.policy.impl.RecentApplicationsDialog"));
            } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                first.setComponent(new ComponentName("com.android.systemui", "com.android.systemui.recent.RecentsActivity"));
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                //recents go through the accessibility service
                ensureAccessibilityEnabled();

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hideMenu();
                    }
                }, 1000);
                // The return skips the intent start and the immediate hideMenu below, because the
                // delayed hideMenu closes the menu on this path.
                return;
            }
            first.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // If the component is missing, startActivity throws and the catch skips hideMenu, so
            // the menu stays open.
            context.startActivity(first);
            hideMenu();
        }catch(Exception exp){}
    }


    /**
     * Hiding first means the accessibility settings screen, if it opens, is not covered by the
     * overlay.
     */
    private static void closeAndEnableAccessibility(){
        hideMenu();
        ensureAccessibilityEnabled();
    }


    private static void ensureAccessibilityEnabled(){
        try {
            // The id is compared exactly with AccessibilityServiceInfo.getId of each enabled
            // service, in package/.Class form.
            if (!isAccessibilityServiceEnabled(context, "assistant.android.batman.assistanttouch/.dashboard.NotificationService")) {

                // When the service is off, a toast explains why and the accessibility settings
                // screen opens, and the flag stays as it was.
                Toast.makeText(context, context.getString(R.string.accessibility_service_description), Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } else {


                accessibilityEnabled = true;

            }
        }catch(Exception exp){}
    }

    private static void goHome(){

        // The menu closes before the home intent fires, so the overlay is not left over the
        // launcher.
        hideMenu();
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(startMain);
    }


    /**
     * Reads the hotspot state through getWifiApState via reflection and flips it. State 11
     * switches the hotspot on and labels it on; state 13 switches it off and turns Wi-Fi back on.
     * Any other value, including the -100 kept when the method is missing or fails, leaves
     * hotspotItem null and the tile as it was.
     */
    private static void refreshHotspotItem(int position, Context context) {

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // A missing permission only opens the grant screen. The method still goes on to
                // read and switch the hotspot.
                if (!Settings.System.canWrite(context.getApplicationContext())) {
                    requestWriteSettings();

                }
            }


            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // Sentinel kept when no getWifiApState method is found or the call fails. No branch
            // below matches it.
            int wifiApState = -100;


            // Looks the method up by name among WifiManager's declared methods. The loop does not
            // stop at the first match.
            Method[] methods = wm.getClass().getDeclaredMethods();


            for (Method method : methods) {


                if (method.getName().equals("getWifiApState")) {

                    try {

                        wifiApState = (Integer) method.invoke(wm);
                    } catch (IllegalArgumentException e) {

                        e.printStackTrace();
                        DebugLog.debug(logTag, "IllegalArgumentException :" + e);
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                        DebugLog.debug(logTag, "IllegalAccessException :" + e);
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                        DebugLog.debug(logTag, "InvocationTargetException :" + e);
                    }
                }
            }


            ActionItem hotspotItem = null;


            if (wifiApState == 11) {
                hotspotItem = new ActionItem.Builder(context.getString(R.string.hotspot_on), true, 0, "HOTSPOT").setIcon(R.drawable.ic_wifi_tethering_black_24dp).build();
                setHotspotEnabled(context, true);
                Toast.makeText(context, context.getString(R.string.hotspot_on), Toast.LENGTH_SHORT).show();
            } else if (wifiApState == 13) {
                hotspotItem = new ActionItem.Builder(context.getString(R.string.hotspot_off), true, 0, "HOTSPOT").setIcon(R.drawable.ic_portable_wifi_off_black_24dp).build();
                setHotspotEnabled(context, false);


                // setHotspotEnabled always switches Wi-Fi off first, so Wi-Fi is switched back on
                // after the hotspot is turned off.
                wm.setWifiEnabled(true);

            }


            if (hotspotItem != null) {
                // The tile is replaced at the tapped grid index, and the whole list is handed back
                // to the adapter.
                touchItems.set(position, hotspotItem);
                adapter.setItems(touchItems);
            }
        }catch(Exception exp){

        }

    }


    private static void applyMenuStyle(){



            // If the preferences are missing or fail, the views keep their layout colours.
            // setAlpha fades the whole view, tiles included.
            try{

            /*Getting preferences style*/
                int backColor=preferences.getColor("BACK_COLOR_VALUE");
                float backalpha=preferences.getFloat("BACK_ALPHA_VALUE");

                launcherGrid.setBackgroundColor(backColor);
                launcherGrid.setAlpha(backalpha);

                brightnessLayout.setBackgroundColor(backColor);
                brightnessLayout.setAlpha(backalpha);

            }catch(Exception exp){}


    }
    /**
     * Has side effects besides its return value: it sets mode, shows the grid and container, and
     * assigns touchItems. The returned list is that same touchItems object.
     */
    private static ArrayList<ActionItem> loadDeviceItems(){
        mode = "1";
        gridContainer.setVisibility(View.VISIBLE);
        launcherGrid.setVisibility(View.VISIBLE);
        touchItems = itemStore.loadStage("1");

        for (ActionItem a : touchItems) {
            if (a.getAction().equals("INVISIBLE")) {
                a.setEnabled(false);
            }
        }

        return touchItems;
    }

    /**
     * Reads the current auto-rotate flag, defaulting to 0, and writes the opposite. On API 23 and
     * later without write permission it opens the grant screen and rebuilds the tile with the
     * unchanged state. For example, a current value of 1 without permission leaves the tile
     * showing autorotation.
     */
    private static void toggleRotation(int position){
        try {
            ActionItem item = null;
            if (Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION,0) == 1) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Settings.System.canWrite(context.getApplicationContext())) {

                        setAutoRotate(context, false);


                        item = new ActionItem.Builder(context.getString(R.string.rotationlocked), true, 0, "ROTATION").setIcon(R.drawable.ic_screen_lock_rotation_black_24dp).build();
                    } else {
                        requestWriteSettings();
                        item = new ActionItem.Builder(context.getString(R.string.autorotation), true, 0, "ROTATION").setIcon(R.drawable.ic_screen_rotation_black_24dp).build();
                    }

                } else {

                    setAutoRotate(context, false);


                    item = new ActionItem.Builder(context.getString(R.string.rotationlocked), true, 0, "ROTATION").setIcon(R.drawable.ic_screen_lock_rotation_black_24dp).build();

                }

            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    if (Settings.System.canWrite(context.getApplicationContext())) {

                        setAutoRotate(context, true);

                        item = new ActionItem.Builder(context.getString(R.string.autorotation), true, 0, "ROTATION").setIcon(R.drawable.ic_screen_rotation_black_24dp).build();
                    } else {
                        requestWriteSettings();
                        item = new ActionItem.Builder(context.getString(R.string.rotationlocked), true, 0, "ROTATION").setIcon(R.drawable.ic_screen_lock_rotation_black_24dp).build();
                    }

                } else {

                    setAutoRotate(context, true);

                    item = new ActionItem.Builder(context.getString(R.string.autorotation), true, 0, "ROTATION").setIcon(R.drawable.ic_screen_rotation_black_24dp).build();
                }

            }


            // Every branch above assigns item, so the tapped tile is always rewritten unless an
            // exception occurred.
            touchItems.set(position, item);
            adapter.setItems(touchItems);
        }catch(Exception exp){}
    }


    private static void setAutoRotate(Context context, boolean enabled){
        try {
            // Writes 1 for on and 0 for off, the same values the toggle reads back.
            Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, enabled ? 1 : 0);
        }catch(Exception exp){
            exp.printStackTrace();
        }
    }


    /**
     * The GPS state is not switched here. The menu closes and the location settings screen opens,
     * and the current state only decides which extra the intent carries.
     */
    private static void toggleLocation(int position){
        try {
            hideMenu();
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Intent gps = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            gps.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

                gps.putExtra("disabled", false);
            } else {
                gps.putExtra("enabled", true);
            }

            context.startActivity(gps);
        }catch(Exception exp){}
    }

    /*
    Uses the camera2 torch API from sdk 23 on, the legacy Camera flash mode below it
     */

    private static void toggleTorch(int position){

        ActionItem item=null;
        try{
            // On API 23 and later a null cameraManager means off. A tap then fetches the manager
            // and turns on the torch of the first listed camera, and otherwise it turns that
            // camera's torch off and nulls the manager.
            if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.M) {


                    if(cameraManager==null) {
                        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);

                        try {
                            String cameraId;

                            String[] ids = cameraManager.getCameraIdList();

                            cameraId = ids[0];

                            cameraManager.setTorchMode(cameraId, true);

                        } catch (CameraAccessException e) {
                            e.printStackTrace();
                            // Nulling the manager after an access error keeps the state off, so
                            // the next tap tries to switch on again.
                            cameraManager = null;
                        } finally {
                            // TouchItemsDbHelper.torchOn holds the torch on/off state that is
                            // read below to pick the tile label.
                            TouchItemsDbHelper.torchOn = cameraManager != null;
                        }
                    }else{

                        if (cameraManager!=null) {


                            String cameraId;
                            try {

                                String[] ids = cameraManager.getCameraIdList();

                                cameraId = ids[0];

                                cameraManager.setTorchMode(cameraId, false);
                            }catch(CameraAccessException e){
                                e.printStackTrace();
                            }finally{
                                TouchItemsDbHelper.torchOn = false;
                                cameraManager=null;
                            }

                        }



                    }


            } else {

                // Below API 23 a held camera means on. Switching off clears the flash mode, stops
                // the preview and releases the camera. Switching on opens the default camera, sets
                // torch flash mode and starts the preview.
                if(camera!=null) {

                    cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);

                    camera.setParameters(cameraParameters);
                    camera.stopPreview();
                    camera.release();
                    camera = null;
                    TouchItemsDbHelper.torchOn=false;

                }else{

                    if(camera==null){
                        camera = Camera.open();
                        cameraParameters=camera.getParameters();
                        cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        camera.setParameters(cameraParameters);
                        camera.startPreview();
                        TouchItemsDbHelper.torchOn=true;
                    }

                }


            }



            // The tile label follows the shared torchOn flag set by whichever branch ran above.
            if(!TouchItemsDbHelper.torchOn){
                DebugLog.debug(logTag,"isCameraOn : "+TouchItemsDbHelper.torchOn);
                item=new ActionItem.Builder(context.getString(R.string.torch_off),true,0,"TORCH").setIcon(R.drawable.ic_flash_off_black_24dp).build();
            }else{

                DebugLog.debug(logTag,"isCameraOn : "+TouchItemsDbHelper.torchOn);
                item=new ActionItem.Builder(context.getString(R.string.torch_on),true,0,"TORCH").setIcon(R.drawable.ic_flash_on_black_24dp).build();
            }


            touchItems.set(position, item);

            adapter.setItems(touchItems);

        }catch(Exception exp){
            exp.printStackTrace();
            DebugLog.debug(logTag,"Torch Exception :"+exp);
            // Any other failure, such as a camera that cannot be opened, leaves the tile unchanged
            // and shows a toast.
            Toast.makeText(context,"Camera error", Toast.LENGTH_LONG).show();
        }
    }







    private static void toggleBluetooth(int position){
        try {
            ActionItem item = null;
            // getDefaultAdapter returns null on devices without Bluetooth. The call below then
            // throws, and the catch leaves the tile unchanged.
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // enable and disable return before the radio changes, so the tile shows the requested
            // state at once rather than the confirmed one.
            if (bluetoothAdapter.isEnabled()) {

                bluetoothAdapter.disable();

                item = new ActionItem.Builder(context.getString(R.string.bluetoothoff), true, 0, "BLUETOOTH").setIcon(R.drawable.ic_bluetooth_disabled_black_24dp).build();
            } else {
                bluetoothAdapter.enable();
                item = new ActionItem.Builder(context.getString(R.string.bluetoothon), true, 0, "BLUETOOTH").setIcon(R.drawable.ic_bluetooth_black_24dp).build();
            }




            touchItems.set(position, item);
            adapter.setItems(touchItems);
        }catch(Exception exp){}

    }



    private static void toggleWifi(int position) {

        try {

            ActionItem item = null;
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

            // Turning Wi-Fi on first turns the hotspot off. That helper also switches Wi-Fi off,
            // which the next line reverses.
            if (!wifiManager.isWifiEnabled()) {
                setHotspotEnabled(context, false);

                wifiManager.setWifiEnabled(true);
                item = new ActionItem.Builder(context.getString(R.string.wifion), true, 0, "WIFI").setIcon(R.drawable.ic_wifi_black_24dp).build();
            } else {
                wifiManager.setWifiEnabled(false);
                item = new ActionItem.Builder(context.getString(R.string.wifioff), true, 0, "WIFI").setIcon(R.drawable.ic_signal_wifi_off_black_24dp).build();
            }

            touchItems.set(position, item);
            adapter.setItems(touchItems);
        }catch(Exception exp){}
    }


    /**
     * Switches Wi-Fi off, then calls setWifiApEnabled by reflection with a null configuration and
     * the requested state. Only the first method with that name is tried, and failures are only
     * logged.
     */
    private static void setHotspotEnabled(Context context, boolean enabled)  {
        try {

            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wm.setWifiEnabled(false);

            Method[] methods = wm.getClass().getDeclaredMethods();

            for (Method method : methods) {
                if (method.getName().equals("setWifiApEnabled")) {


                    try {
                        method.invoke(wm, null, enabled);


                    } catch (Exception e) {

                        DebugLog.debug(logTag, "Exception : " + e);


                    }
                    break;
                }
            }
        }catch(Exception exp){}
    }


    /**
     * Reads the mode through one manager and writes through one from the application context.
     * Normal goes to vibrate, and any other mode, vibrate or silent, goes back to normal.
     */
    private static void toggleRinger(int position) {

        try {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            ringerAudioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                //Vibrate
                ringerAudioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                ringerItem = new ActionItem.Builder(context.getString(R.string.vibrate), true, 0, "RINGER").setIcon(R.drawable.ic_vibration_black_24dp).build();


            } else {

                ringerAudioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                ringerItem = new ActionItem.Builder(context.getString(R.string.ringer), true, 0, "RINGER").setIcon(R.drawable.ic_notifications_active_black_24dp).build();

            }




            // ringerItem is the tile just built for the new mode, and it replaces the tapped
            // position.
            touchItems.set(position, ringerItem);

            adapter.setItems(touchItems);



        } catch (Exception e) {
            DebugLog.debug(logTag, "Ringer Exception :" + e);
        }
    }

    /**
     * Removes the overlay if it is still attached, then notifies the listener, or shows the bubble
     * when there is none. reset() runs last, so every field it nulls is unusable by code that runs
     * afterwards.
     */
    private static void hideMenu(){
        if (overlayView != null) {
            // windowManager is set in the same showMenu call that sets overlayView, and both are
            // nulled together in reset().
            windowManager.removeView(overlayView);
            overlayView = null;
        }

        if(bubbleListener!=null){
            bubbleListener.onMenuClosed();
        }else{
            FloatingBubbleNew.showBubble();
        }

        reset();
    }

    /**
     * mode, previousMode, selectedPosition, editingSlot and the torch state survive, as do the
     * app-list and brightness views. Only the fields listed here are cleared.
     */
    public static void reset(){
        overlayView = null;
        windowManager=null;
        gridContainer=null;
        launcherGrid=null;
        touchItems=null;
        itemStore=null;
        favoriteItems=null;
        adapter=null;
        menuView=null;
    }


    /**
     * Checks enabled services of every feedback type for an exact id match. Any exception, such as
     * a missing manager, gives false.
     */
    private static boolean isAccessibilityServiceEnabled(Context context, String accessibilityService) {
        try {
            AccessibilityManager accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
            List<AccessibilityServiceInfo> enabledServices = accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK);
            for (AccessibilityServiceInfo enabledService : enabledServices) {
                String enabledServiceId = enabledService.getId();
                if (accessibilityService.equals(enabledServiceId))
                    return true;
            }


        }catch(Exception exp){}

        return false;
    }


    /**
     * Maps the seven supported timeouts to bar positions 0 to 6 and sets the label. Any other
     * value, such as 45000 ms or the 0 default, returns 0 and leaves the label as the layout set
     * it.
     */
    private static int timeoutToProgress(TextView sleepDisplay,int timeout){
        int progress=0;
        try {

            switch (timeout) {


                case 15000:
                    progress = 0;
                    sleepDisplay.setText(context.getString(R.string.sec15));

                    break;

                case 30000:
                    progress = 1;
                    sleepDisplay.setText(context.getString(R.string.sec30));

                    break;

                case 60000:
                    progress = 2;
                    sleepDisplay.setText(context.getString(R.string.min1));

                    break;

                case 120000:
                    progress = 3;
                    sleepDisplay.setText(context.getString(R.string.min2));

                    break;

                case 300000:
                    progress = 4;
                    sleepDisplay.setText(context.getString(R.string.min5));

                    break;

                case 600000:
                    progress = 5;
                    sleepDisplay.setText(context.getString(R.string.min10));

                    break;

                case 1800000:
                    progress = 6;
                    sleepDisplay.setText(context.getString(R.string.min30));
                    break;

                default:
                    break;
            }


        }catch(Exception exp){}
        return progress;
    }


    /**
     * The inverse mapping. For example, position 3 gives 120000 ms and the two-minute label. A
     * position outside 0 to 6 returns 0, which the bar's maximum of 6 keeps from happening.
     */
    private static int progressToTimeout(TextView sleepDisplay,int progress){
        int timeout=0;
        try {
            switch (progress) {
                case 0:
                    timeout = 15000;
                    sleepDisplay.setText(context.getString(R.string.sec15));

                    break;

                case 1:
                    timeout = 30000;
                    sleepDisplay.setText(context.getString(R.string.sec30));
                    break;

                case 2:
                    timeout = 60000;
                    sleepDisplay.setText(context.getString(R.string.min1));
                    break;

                case 3:
                    timeout = 120000;
                    sleepDisplay.setText(context.getString(R.string.min2));
                    break;

                case 4:
                    timeout = 300000;
                    sleepDisplay.setText(context.getString(R.string.min5));

                    break;

                case 5:
                    timeout = 600000;
                    sleepDisplay.setText(context.getString(R.string.min10));

                    break;

                case 6:
                    timeout = 1800000;
                    sleepDisplay.setText(context.getString(R.string.min30));
                    break;

                default:
                    break;
            }


        }catch(Exception exp){}




        return timeout;
    }
    /**
     * Opens this package's write-settings grant screen. Every call in this class is behind an API
     * 23 check, which this intent action requires.
     */
    public static void requestWriteSettings(){

        try {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }catch(Exception exp){}
    }
    private static int getBrightnessMode(){

        int brightnessMode=0;

        try{

            // Without a default, getInt throws when the setting is absent. The returned 0 then
            // equals the manual brightness mode.
            brightnessMode=Settings.System.getInt(context.getContentResolver(),Settings.System.SCREEN_BRIGHTNESS_MODE);

        }catch(Exception exp){
            DebugLog.debug(logTag,exp.toString());
        }

        return brightnessMode;

    }

    private static void showBrightnessPanel(){

        try {

            SeekBar brightness = (SeekBar) menuView.findViewById(R.id.brightness);
            SeekBar sleepTime = (SeekBar) menuView.findViewById(R.id.sleeptime);

            ImageView back = (ImageView) menuView.findViewById(R.id.brightnessback);

            final TextView sleepDisplay = (TextView) menuView.findViewById(R.id.sleeptimedisplay);
            final CheckBox autoBright = (CheckBox) menuView.findViewById(R.id.autocheck);

            // The checkbox is set before its listener is attached below, so this initial state
            // does not trigger the close-and-write handler.
            int autoBrightMode=getBrightnessMode();


            if(autoBrightMode==Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC){
                autoBright.setChecked(true);
            }else{

                autoBright.setChecked(false);
            }




            // The system brightness setting runs from 0 to 255, so bar positions are written as
            // they are.
            brightness.setMax(255);
            brightness.setKeyProgressIncrement(1);
            int currentBrightness=Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS,0);
            // Set before the listener is attached, so showing the current value does not write it
            // back.
            brightness.setProgress(currentBrightness);


            brightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {


                    try {

                        // Every step of a drag writes the setting. Without write permission each
                        // write throws and is only printed.
                        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, progress);

                        // If the box was checked, unchecking it fires its listener below. That
                        // listener closes the menu and writes manual mode, so a drag in automatic
                        // mode ends the panel.
                        autoBright.setChecked(false);
                    } catch (Exception exp) {
                        exp.printStackTrace();
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                    // After a drag without permission, the grant screen opens and the menu closes.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!Settings.System.canWrite(context.getApplicationContext())) {
                            requestWriteSettings();
                            hideMenu();
                        }
                    }
                }
            });


            //sleep time
            sleepTime.setMax(6);


            // A missing value reads as 0, which timeoutToProgress maps to position 0.
            int currentsleeptime=Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT,0);
            int sleepTimeProgress=timeoutToProgress(sleepDisplay,currentsleeptime);



            sleepTime.setProgress(sleepTimeProgress);

            DebugLog.debug(logTag,"currentsleeptime :"+currentsleeptime);

            sleepTime.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                    try{
                        // The mapping runs twice, once for the write and once for the log, so the
                        // label is set twice with the same text.
                        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, progressToTimeout(sleepDisplay,progress));


                        DebugLog.debug(logTag,"current sleep time  progress:"+progressToTimeout(sleepDisplay,progress));
                    }catch(Exception exp){
                        exp.printStackTrace();
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!Settings.System.canWrite(context.getApplicationContext())) {
                            requestWriteSettings();

                        }
                    }
                }
            });


            autoBright.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    // Any change of the box closes the menu first. The write that follows uses
                    // only the context.
                    hideMenu();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                        // On API 23 and later the mode is written only with write permission.
                        // Otherwise the grant screen opens and the box's new state is not saved.
                        if(Settings.System.canWrite(context)){

                            if (isChecked) {
                                Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);

                            } else {
                                Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);

                            }
                        }else{

                            Intent intent=new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);

                            intent.setData(Uri.parse("package:"+context.getPackageName()));

                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            context.startActivity(intent);
                        }




                    } else {
                        if (isChecked) {
                            Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);

                        } else {
                            Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);

                        }

                    }
                }
            });








            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    brightnessLayout.setVisibility(View.GONE);
                    launcherGrid.setVisibility(View.VISIBLE);
                    gridContainer.setVisibility(View.VISIBLE);
                    // Only pages "1" and "0" are rebuilt. Any other previousMode leaves mode at
                    // "3" and the grid with its old contents.
                    if("1".equals(previousMode)){

                        // loadDeviceItems sets mode to "1" already, and the assignment below
                        // repeats it.
                        adapter.setItems(new ItemIconLoader().loadIcons(context,loadDeviceItems()));
                        mode=previousMode;
                    }else if("0".equals(previousMode)){
                        // itemStore is still alive while the panel is open because reset() has not
                        // run yet.
                        touchItems=itemStore.loadStage(previousMode);
                        adapter.setItems(new ItemIconLoader().loadIcons(context,touchItems));
                        mode=previousMode;
                    }
                }
            });




        }catch(Exception exp){}
    }


    private static void lockScreen(Context context){


        try {
            DevicePolicyManager policyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName compName = new ComponentName(context, DevicePolicyAdmin.MyDevicePolicyReceiver.class);
            // The menu closes before locking, so the overlay is gone either way.
            hideMenu();
            // lockNow needs this admin component to be active. Otherwise the DevicePolicyAdmin
            // activity starts instead.
            if (policyManager.isAdminActive(compName)) {
                policyManager.lockNow();

            } else {

                Intent intent = new Intent(context, DevicePolicyAdmin.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);


            }
        }catch(Exception exp){}
    }


    /**
     * doInBackground runs on a worker thread and onPostExecute on the UI thread, so the package
     * scan stays off the UI thread and all view changes happen in showAppList.
     */
    private static class AppLoadTask extends AsyncTask {
        ArrayList<SecuredApp> apps;



        @Override
        protected Object doInBackground(Object[] params) {

            // The cast works because execute received an Integer[], and that same array reaches
            // this method as params.
            return loadInstalledApps((Integer[])params);
        }

        @Override
        protected void onPostExecute(Object result) {

            // A menu closed while the apps loaded has no grid left: reset() nulled launcherGrid.
            if (launcherGrid != null) {
                showAppList((ArrayList<SecuredApp>) result);
            }

        }

        protected ArrayList<SecuredApp> loadInstalledApps(Integer... arg){


            PackageManager pm= context.getPackageManager();
            apps = new ArrayList<SecuredApp>();

            // Every installed package is checked. Only packages with a launch intent are kept, and
            // each one's label and icon are loaded here, which is the slow part.
            for (ApplicationInfo packageInfo : pm.getInstalledApplications(PackageManager.GET_META_DATA)) {

                String packageName=packageInfo.packageName;
                boolean isLaunchable=pm.getLaunchIntentForPackage(packageName)!=null;

                if(!isLaunchable){
                    continue;
                }
                // Position -1 until the app is stored into a favorites slot through the type-4
                // branch.
                SecuredApp securedApp=new SecuredApp(pm.getApplicationLabel(packageInfo).toString(),packageName,-1,pm.getApplicationIcon(packageInfo));

                apps.add(securedApp);
            }




            return apps;
        }

        /**
         * Runs on the UI thread. editingSlot decides the item type: 4 fills the remembered slot,
         * and 2 launches the app.
         */
        protected void showAppList(ArrayList<SecuredApp> appItems){
            /*
            reset the app items list
             */

            FloatingMenu.appItems=new ArrayList<ActionItem>();


            for(SecuredApp app:appItems){

                if(editingSlot){
                    FloatingMenu.appItems.add(new ActionItem.Builder(null, true, 4, "APPS").setApp(app).build());
                }else{
                    FloatingMenu.appItems.add(new ActionItem.Builder(null, true, 2, "APPS").setApp(app).build());

                }
            }


            // A new adapter replaces the previous one on each load, so the list always reflects
            // the latest scan.
            FloatingMenu.allAppsAdapter=new AppListAdapter(context,FloatingMenu.appItems);
            /*
            reset the adapter to new configuration
             */
            FloatingMenu.allAppsGrid.setAdapter(FloatingMenu.allAppsAdapter);
            FloatingMenu.allAppsGrid.setVisibility(View.VISIBLE);
            FloatingMenu.allAppsLayout.setVisibility(View.VISIBLE);
            // The launcher grid is hidden, not cleared. The back arrow and the type-4 branch show
            // it again.
            FloatingMenu.launcherGrid.setVisibility(View.GONE);

            // Hides the spinner that the tap handlers showed before starting the task.
            progressBar.setVisibility(View.GONE);

        }



    }


    /**
     * Returns nine tiles: plus slots at indexes 0 to 3 and 5 to 8, with the back arrow at 4. Each
     * stored app then replaces the tile at its saved position; for example, position 6 replaces
     * the sixth plus slot.
     */
    private static ArrayList<ActionItem> loadFavorites(Context context){
        ArrayList<ActionItem> favItems=new ArrayList<ActionItem>();


        try {
            PackageManager packageManager = context.getPackageManager();

            ActionItem plus1 = new ActionItem.Builder("", true, 1, "PLUS1").setIcon(R.drawable.ic_add_black_24dp).build();
            ActionItem plus2 = new ActionItem.Builder("", true, 1, "PLUS2").setIcon(R.drawable.ic_add_black_24dp).build();
            ActionItem plus3 = new ActionItem.Builder("", true, 1, "PLUS3").setIcon(R.drawable.ic_add_black_24dp).build();
            ActionItem plus4 = new ActionItem.Builder("", true, 1, "PLUS4").setIcon(R.drawable.ic_add_black_24dp).build();
            ActionItem plus5 = new ActionItem.Builder("", true, 1, "PLUS5").setIcon(R.drawable.ic_add_black_24dp).build();
            ActionItem plus6 = new ActionItem.Builder("", true, 1, "PLUS6").setIcon(R.drawable.ic_add_black_24dp).build();
            ActionItem plus7 = new ActionItem.Builder("", true, 1, "PLUS7").setIcon(R.drawable.ic_add_black_24dp).build();
            ActionItem plus8 = new ActionItem.Builder("", true, 1, "PLUS8").setIcon(R.drawable.ic_add_black_24dp).build();

            ActionItem back = new ActionItem.Builder("", true, 3, "BACK").setIcon(R.drawable.ic_arrow_back_black_24dp).build();

            favItems.add(plus1);
            favItems.add(plus2);
            favItems.add(plus3);
            favItems.add(plus4);
            favItems.add(back);
            favItems.add(plus5);
            favItems.add(plus6);
            favItems.add(plus7);
            favItems.add(plus8);

            SecuredAppStore appStore=new SecuredAppStore(context);

            // Read from the store on every call, so an app just stored by the type-4 branch
            // appears at once.
            ArrayList<SecuredApp> favoriteApps=appStore.getAll();
            Drawable appIcon=null;



            for(SecuredApp favApp:favoriteApps) {

                try {
                    // For a package no longer installed this throws, and the inner catch skips
                    // that app, so its slot keeps the plus tile.
                    appIcon = packageManager.getApplicationIcon(favApp.getPackageName());

                    int desiredPosition=favApp.getPosition();


                    if (appIcon != null) {
                        favApp.setIcon(appIcon);
                        // An index outside 0 to 8 throws and that app is skipped. Index 4 would
                        // replace the back arrow.
                        favItems.set(desiredPosition, new ActionItem.Builder(null, true, 2, "APPS").setApp(favApp).build());
                    } else {
                        favItems.set(desiredPosition, (new ActionItem.Builder("", true, 1, DensityConverter.placeholderAction(desiredPosition)).setIcon(R.drawable.ic_add_black_24dp)).build());

                    }
                }catch(Exception exp){}


            }

        }catch (Exception exp){}


        // Errors before the stored apps are read leave whatever was built so far. The list is
        // returned even when the store fails.
        return favItems;
    }



}
