/*
 * Stores action items in the Stage_Items table of TouchItemsPosition.db, grouped under the stage
 * keys "0" and "1". saveDefaults inserts two built-in lists through saveItems. loadStage queries
 * one stage, attaches icons from iconResources and labels from ButtonLabels, and caches the list
 * per stage. updateItem rewrites one row chosen by list index and patches the cached list in
 * place. Each public method opens the database through openDatabase and closes it in finally, so
 * no connection outlives a call.
 */
package assistant.android.batman.assistanttouch.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import assistant.android.batman.assistanttouch.R;
import assistant.android.batman.assistanttouch.model.ActionItem;
import assistant.android.batman.assistanttouch.util.ButtonLabels;
import assistant.android.batman.assistanttouch.util.DebugLog;
import assistant.android.batman.assistanttouch.util.DensityConverter;

import java.util.ArrayList;
import java.util.HashMap;

public class TouchItemStore {

    private Context context;
    private TouchItemsDbHelper dbHelper;
    private Cursor cursor;
    public String tag = "TouchItemStore";
    private SQLiteDatabase database = null;
    /**
     * Only the keys "0" and "1" are served from here. loadStage queries any other stage on every
     * call and overwrites its entry. Once a stage is cached its rows are not read again, so
     * updateItem must keep the cached list in step with the table.
     */
    private HashMap<String, ArrayList<ActionItem>> stageCache = new HashMap<String, ArrayList<ActionItem>>();
    /**
     * updateItem sets this to the list loadStage returns, which is the same object as the
     * stageCache entry, so writes through it change the cache.
     */
    private ArrayList<ActionItem> items = new ArrayList<ActionItem>();
    /**
     * Maps each touchItem_id to a drawable. It is refilled before every uncached query, and put()
     * overwrites a repeated key, so refilling never grows it.
     */
    private HashMap<String, Integer> iconResources = new HashMap<String, Integer>();

    public TouchItemStore(Context context) {
        this.context = context;
        this.dbHelper = new TouchItemsDbHelper(context);
    }

    /**
     * Builds the nine stage "0" items with positions 0 to 8. Entries 2, 6 and 8 are INVISIBLE
     * slots with a null label. saveItems stores list order as the position, so the order of the
     * add calls below is what reaches the table.
     */
    private ArrayList<ActionItem> buildStage0Items(Context context){
        ArrayList<ActionItem> items = new ArrayList<ActionItem>();
        ActionItem customItem = new ActionItem.Builder(context.getString(R.string.custom_apps), true, 0, "CUSTOM").position(0).stage("0").setIcon(R.drawable.ic_apps_black_24dp).build();
        ActionItem ringerItem = new ActionItem.Builder(context.getString(R.string.ringer), true, 0, "RINGER").position(1).stage("0").setIcon(R.drawable.ic_notifications_active_black_24dp).build();
        ActionItem blankItem1 = new ActionItem.Builder(null, false, 0, "INVISIBLE").position(2).stage("0").setIcon(R.drawable.ic_add_black_24dp).build();
        ActionItem favouriteItem = new ActionItem.Builder(context.getString(R.string.favourite), true, 0, "FAVORITE").position(3).stage("0").setIcon(R.drawable.ic_star_black_24dp).build();
        ActionItem lockItem = new ActionItem.Builder(context.getString(R.string.lock), true, 0, "LOCK").position(4).stage("0").setIcon(R.drawable.ic_lock_black_24dp).build();
        ActionItem deviceItem = new ActionItem.Builder(context.getString(R.string.device), true, 0, "DEVICE").position(5).stage("0").setIcon(R.drawable.ic_phone_android_black_24dp).build();
        ActionItem blankItem2 = new ActionItem.Builder(null, false, 0, "INVISIBLE").position(6).stage("0").setIcon(R.drawable.ic_add_black_24dp).build();
        ActionItem homeItem = new ActionItem.Builder(context.getString(R.string.home), true, 0, "HOME").position(7).stage("0").setIcon(R.drawable.ic_panorama_fish_eye_black_24dp).build();
        ActionItem blankItem3 = new ActionItem.Builder(null, false, 0, "INVISIBLE").position(8).stage("0").setIcon(R.drawable.ic_add_black_24dp).build();
        items.add(customItem);
        items.add(ringerItem);
        items.add(blankItem1);
        items.add(favouriteItem);
        items.add(lockItem);
        items.add(deviceItem);
        items.add(blankItem2);
        items.add(homeItem);
        items.add(blankItem3);
        return items;
    }

    /**
     * Builds nine stage "1" items without explicit positions. Their stored position comes from the
     * add order below, where BACK lands at index 4. BACK is the only item built with an empty
     * label and 3 as the third builder argument.
     */
    private ArrayList<ActionItem> buildStage1Items(Context context){
        ArrayList<ActionItem> items = new ArrayList<ActionItem>();
        ActionItem wifionItem = new ActionItem.Builder(context.getString(R.string.wifion), true, 0, "WIFI").stage("1").setIcon(R.drawable.ic_wifi_black_24dp).build();
        ActionItem bluetoothonItem = new ActionItem.Builder(context.getString(R.string.bluetoothon), true, 0, "BLUETOOTH").stage("1").setIcon(R.drawable.ic_bluetooth_black_24dp).build();
        ActionItem brightnessItem = new ActionItem.Builder(context.getString(R.string.brightness), true, 0, "BRIGHTNESS").stage("1").setIcon(R.drawable.ic_brightness_6_black_24dp).build();
        ActionItem rotationItem = new ActionItem.Builder(context.getString(R.string.autorotation), true, 0, "ROTATION").stage("1").setIcon(R.drawable.ic_screen_rotation_black_24dp).build();
        ActionItem torchOrSettings;
        ActionItem gpsonItem = new ActionItem.Builder(context.getString(R.string.gpson), true, 0, "LOCATION").stage("1").setIcon(R.drawable.ic_location_on_black_24dp).build();

        ActionItem backItem = new ActionItem.Builder("", true, 3, "BACK").stage("1").setIcon(R.drawable.ic_arrow_back_black_24dp).build();

        // torch where it is available, phone settings otherwise
        torchOrSettings = (DensityConverter.isTorchAvailable(context)) ? new ActionItem.Builder(context.getString(R.string.torch_on), true, 0, "TORCH").stage("1").setIcon(R.drawable.ic_flash_on_black_24dp).build() : new ActionItem.Builder(context.getString(R.string.settings), true, 0, "PHONE_SETTINGS").stage("1").setIcon(R.drawable.ic_settings_black_24dp).build();

        ActionItem volumeupItem = new ActionItem.Builder(context.getString(R.string.volumeup), true, 0, "VOLUMEUP").stage("1").setIcon(R.drawable.ic_volume_up_black_24dp).build();
        ActionItem volumedownItem = new ActionItem.Builder(context.getString(R.string.volumedown), true, 0, "VOLUMEDOWN").stage("1").setIcon(R.drawable.ic_volume_down_black_24dp).build();

        items.add(wifionItem);
        items.add(bluetoothonItem);
        items.add(brightnessItem);
        items.add(rotationItem);
        items.add(backItem);
        // Index 5 holds TORCH or PHONE_SETTINGS, so the id a device stores depends on
        // DensityConverter.isTorchAvailable at the time saveDefaults ran.
        items.add(torchOrSettings);
        items.add(gpsonItem);
        items.add(volumeupItem);
        items.add(volumedownItem);

        return items;
    }

    /**
     * Closes the helper first so getWritableDatabase returns a newly opened connection. On failure
     * it only prints the stack trace and leaves the field as it was.
     */
    private void openDatabase(){
        try{
            dbHelper.close();
            database = dbHelper.getWritableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A stage row can only be loaded if its touchItem_id is a key here, because loadStage unboxes
     * the lookup into an int. Every id that buildStage0Items and buildStage1Items produce is a
     * key.
     */
    private void populateIconResources(){
        iconResources.put("RINGER", R.drawable.ic_notifications_active_black_24dp);
        iconResources.put("FAVORITE", R.drawable.ic_star_black_24dp);
        iconResources.put("HOME", R.drawable.ic_panorama_fish_eye_black_24dp);
        iconResources.put("RECENT", R.drawable.ic_crop_square_black_24dp);
        iconResources.put("APP_BACK", R.drawable.ic_keyboard_arrow_left_black_24dp);
        iconResources.put("PHONE_SETTINGS", R.drawable.ic_settings_black_24dp);
        iconResources.put("WIFI", R.drawable.ic_wifi_black_24dp);
        iconResources.put("BLUETOOTH", R.drawable.ic_bluetooth_black_24dp);
        iconResources.put("ROTATION", R.drawable.ic_screen_rotation_black_24dp);
        iconResources.put("LOCK", R.drawable.ic_lock_black_24dp);
        iconResources.put("PLUS", R.drawable.ic_notifications_active_black_24dp);
        iconResources.put("BACK", R.drawable.ic_arrow_back_black_24dp);
        iconResources.put("BRIGHTNESS", R.drawable.ic_brightness_6_black_24dp);
        iconResources.put("TORCH", R.drawable.ic_flash_on_black_24dp);
        iconResources.put("LOCATION", R.drawable.ic_location_on_black_24dp);
        iconResources.put("VOLUMEUP", R.drawable.ic_volume_up_black_24dp);
        iconResources.put("VOLUMEDOWN", R.drawable.ic_volume_down_black_24dp);
        iconResources.put("AIRPLANE", R.drawable.ic_airplanemode_inactive_black_24dp);
        iconResources.put("RAM", R.drawable.ic_delete_black_24dp);
        iconResources.put("DATA", R.drawable.ic_signal_cellular_4_data);
        iconResources.put("APPS", R.drawable.ic_apps_black_24dp);
        iconResources.put("CAMERA", R.drawable.ic_photo_camera_black_24dp);
        iconResources.put("INVISIBLE", R.drawable.ic_add_black_24dp);
        iconResources.put("DEVICE", R.drawable.ic_phone_android_black_24dp);
        iconResources.put("POWER_OFF", R.drawable.ic_power_settings_new_black_24dp);
        iconResources.put("APPS", R.drawable.ic_apps_black_24dp);
        iconResources.put("NOTIFICATION", R.drawable.ic_view_list_black_24dp);
        iconResources.put("SCREENSHOT", R.drawable.ic_wallpaper_black_24dp);
        iconResources.put("HOTSPOT", R.drawable.ic_portable_wifi_off_black_24dp);
        iconResources.put("CUSTOM", R.drawable.ic_apps_black_24dp);
    }

    /**
     * Returns the cached list for "0" or "1" when present; otherwise it queries the rows of that
     * stage and caches the result. The query has no ORDER BY, and each item keeps the position
     * parsed from its own row instead of its index in the list.
     */
    public ArrayList<ActionItem> loadStage(String stage) {
        ArrayList<ActionItem> items = new ArrayList<ActionItem>();

        if("0".equals(stage) && stageCache.containsKey("0")) {
            items = stageCache.get(stage);
        }else if("1".equals(stage) && stageCache.containsKey("1")) {
            items = stageCache.get(stage);
        }else{
            try {

                // Filled before the query so that the icon lookup inside the loop below has its
                // map.
                populateIconResources();
                openDatabase();
                database.beginTransaction();
                String[] columns = null;
                String selection = "touchItem_stage = ? ";
                String[] selectionArgs = {stage};
                String groupBy = null;
                String having = null;
                String orderBy = null;
                // For stage "1" this selects the rows WHERE touchItem_stage = '1' and returns
                // every column.
                cursor = database.query("Stage_Items", columns, selection, selectionArgs, groupBy, having, orderBy);
                if(cursor != null) {
                    cursor.moveToFirst();
                    while(!cursor.isAfterLast()) {
                        String dbId = cursor.getString(cursor.getColumnIndex("_id"));
                        String touchItem_id = cursor.getString(cursor.getColumnIndex("touchItem_id"));
                        // An id missing from the map returns null, and unboxing it into an int
                        // throws. The catch below logs the exception, and the list is then not
                        // cached.
                        int touchItem_resource = iconResources.get(touchItem_id);
                        String position = cursor.getString(cursor.getColumnIndex("touchItem_position"));
                        // The row's touchItem_resource column is not read. The icon comes from
                        // iconResources, which matches saveItems storing -1 there.
                        ActionItem item = new ActionItem.Builder(ButtonLabels.getLabel(touchItem_id, context), true, 0, touchItem_id).dbId(dbId).stage(stage).setIcon(touchItem_resource).position(Integer.parseInt(position)).build();
                        items.add(item);
                        cursor.moveToNext();
                    }
                    cursor.close();
                    // Cached only after the cursor has been read to the end, so a read that throws
                    // part way through leaves no partial list in stageCache.
                    stageCache.put(stage, items);
                }
            }catch (Exception e){
                DebugLog.debug(tag, "Db Exception :"+e);
            }
            finally {
                // The transaction only wraps reads, so marking it successful here commits no
                // changes.
                database.setTransactionSuccessful();
                database.endTransaction();
                database.close();
            }
            // Read back from stageCache so the caller gets the same list object that later cache
            // hits return.
            items = stageCache.get(stage);

        }

        return items;
    }

    /**
     * Treats item.getPosition() as an index into the loaded stage list. The row at that index
     * gives its _id to the item, and the item replaces that list entry. An index outside the list
     * throws, and the exception is caught and logged; the open transaction is then ended unsaved.
     */
    public void updateItem(ActionItem item) {

        try{
            // Loads or reuses the item's stage list, so the index below and the _id it yields
            // refer to rows of that stage.
            items = loadStage(item.getStage());
            openDatabase();

            database.beginTransaction();
            ContentValues values = new ContentValues();

            // For example, an item with position 2 takes the _id of the row at list index 2. That
            // row is then rewritten with this item's action, icon and stage, and with position 2.
            String existingDbId = items.get(item.getPosition()).getDbId();
            int newPosition = item.getPosition();
            DebugLog.debug(tag, "existingDbId :"+existingDbId);
            item.setDbId(existingDbId);
            item.setPosition(newPosition);
            DebugLog.debug("TAG", "DbId : " + item.getDbId());
            values.put("_id", existingDbId);
            values.put("touchItem_id", item.getAction());
            values.put("touchItem_resource", item.getIconResId());
            values.put("touchItem_stage", item.getStage());
            values.put("touchItem_position",  newPosition);
            // The update is keyed by _id, so at most one row changes.
            database.update("Stage_Items", values, "_id= ?", new String[]{item.getDbId()});
            DebugLog.debug("TAG", "update : "+item.getDbId());
            // items is the cache entry itself, so this set already changes stageCache, and the put
            // below stores the same object again.
            items.set(newPosition, item);
            stageCache.put(item.getStage(), items);
            database.setTransactionSuccessful();
            database.endTransaction();
        }catch(Exception e){
            DebugLog.error(tag, "TouchItemStore "+e);
        }finally {
            // On the success path endTransaction has already run, so inTransaction is false here
            // and the transaction is not ended twice.
            if(database.isOpen() && database.inTransaction())
                database.endTransaction();
            database.close();
        }
    }

    /**
     * Inserts the stage "0" defaults and then the stage "1" defaults in two separate transactions,
     * and returns only the stage "1" result. Each call adds new rows; no existing row is checked
     * or replaced.
     */
    public boolean saveDefaults() {
        saveItems(buildStage0Items(context));
        return saveItems(buildStage1Items(context));

    }

    /**
     * Saves rows with positions 0 to n-1 taken from list order, ignoring each item's own position.
     * touchItem_resource is stored as -1 because the icon is looked up in iconResources on load.
     * An empty list inserts nothing and returns false.
     */
    public boolean saveItems(ArrayList<ActionItem> items) {
        // Stays false when the list is empty or when an exception is thrown before the first
        // insert finishes.
        boolean ret=false;

        // for saving default items in two stages
        try {
            openDatabase();
            database.beginTransaction();
            int i;
            // For the stage "1" list, BACK at index 4 is saved with touchItem_position 4.
            for(i=0; i<items.size(); i++){
                ActionItem item = items.get(i);
                ContentValues values = new ContentValues();
                values.put("touchItem_id", item.getAction());
                values.put("touchItem_resource", -1);
                values.put("touchItem_stage", item.getStage());
                values.put("touchItem_position", i);
                // Only the last insert decides ret. A failed insert returns -1 in place of a row id.
                ret = database.insert("Stage_Items", null, values) != -1;
            }

            // All inserts of one list are committed together here, so each call adds either the
            // whole list or nothing.
            database.setTransactionSuccessful();
            database.endTransaction();

        }catch(Exception e){
            DebugLog.error(tag, "TouchItemStore "+e);
        }finally {
            // Closes the connection even after an exception, because each call opens its own
            // connection through openDatabase.
            database.close();
        }

        return ret;
    }
}
