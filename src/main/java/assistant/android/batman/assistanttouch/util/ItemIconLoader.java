/*
 * Walks a list of menu items and swaps each toggle action (WIFI, BLUETOOTH, RINGER, ROTATION,
 * TORCH) for a new item whose label and icon match the device's current state. Every other entry
 * stays as it is. Each item is handled in its own try block, so one unreadable state still leaves
 * the rest updated.
 */
package assistant.android.batman.assistanttouch.util;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import assistant.android.batman.assistanttouch.R;
import assistant.android.batman.assistanttouch.database.TouchItemsDbHelper;
import assistant.android.batman.assistanttouch.model.ActionItem;

import java.util.ArrayList;

/**
 * Gives the toggle items of a menu page the label and icon of the device's current state, with
 * the strings and drawables that FloatingMenu's toggles use.
 */
public class ItemIconLoader {

    private String tag = "ItemIconLoader";

    /**
     * Replaces the toggle entries in place and returns the same list, which the menu adapter
     * then shows.
     */
    public ArrayList<ActionItem> loadIcons(Context context, ArrayList<ActionItem> items) {
        // An index loop is used because items.set replaces entries in place; the list never
        // changes size, so the indexes stay valid for the whole loop.
        for (int position = 0; position < items.size(); position++) {
            String action = items.get(position).getAction();
            try {
                ActionItem stateItem = null;
                // Putting the literal first means an item with a null action matches nothing
                // instead of throwing.
                if ("WIFI".equals(action)) {
                    WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    stateItem = wifiManager.isWifiEnabled() ? build(context, R.string.wifion, action, R.drawable.ic_wifi_black_24dp) : build(context, R.string.wifioff, action, R.drawable.ic_signal_wifi_off_black_24dp);
                } else if ("BLUETOOTH".equals(action)) {
                    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    stateItem = bluetoothAdapter.isEnabled() ? build(context, R.string.bluetoothon, action, R.drawable.ic_bluetooth_black_24dp) : build(context, R.string.bluetoothoff, action, R.drawable.ic_bluetooth_disabled_black_24dp);
                } else if ("RINGER".equals(action)) {
                    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                    // Any mode other than normal, silent included, gets the vibrate label and
                    // icon.
                    stateItem = audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL ? build(context, R.string.ringer, action, R.drawable.ic_notifications_active_black_24dp) : build(context, R.string.vibrate, action, R.drawable.ic_vibration_black_24dp);
                } else if ("ROTATION".equals(action)) {
                    // A missing setting reads as 0 and is shown as rotation locked.
                    boolean autoRotate = Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
                    stateItem = autoRotate ? build(context, R.string.autorotation, action, R.drawable.ic_screen_rotation_black_24dp) : build(context, R.string.rotationlocked, action, R.drawable.ic_screen_lock_rotation_black_24dp);
                } else if ("TORCH".equals(action)) {
                    // Reads the app's own static flag rather than the hardware, so the item shows
                    // the state the app last recorded.
                    stateItem = TouchItemsDbHelper.torchOn ? build(context, R.string.torch_on, action, R.drawable.ic_flash_on_black_24dp) : build(context, R.string.torch_off, action, R.drawable.ic_flash_off_black_24dp);
                }
                // stateItem stays null for actions that are not toggles, and those entries are
                // kept.
                if (stateItem != null) {
                    items.set(position, stateItem);
                }
            } catch (Exception e) {
                // A state that cannot be read, such as no Bluetooth adapter, keeps the stored item.
                DebugLog.error(tag, "loadIcons Exception: " + e);
            }
        }
        return items;
    }

    /**
     * The replacement carries only the label, visible true, type 0, the action and the icon; the
     * original item's position, stage, database id and app are not copied.
     */
    private ActionItem build(Context context, int label, String action, int icon) {
        return new ActionItem.Builder(context.getString(label), true, 0, action).setIcon(icon).build();
    }
}
