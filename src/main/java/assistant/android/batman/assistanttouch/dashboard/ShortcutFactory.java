/*
 * Builds the list of actions a user can pick from: one ActionItem per action, each with a
 * localized label, the same true flag, type 0, a string key such as "WIFI" and an icon. Each call
 * builds a fresh list with the "none" item first and the rest in the order of the add calls.
 * Twenty-one items are always present; the screenshot item needs Lollipop and the torch item needs
 * a camera flash, so the list holds 21 to 23 entries.
 */
package assistant.android.batman.assistanttouch.dashboard;

import android.content.Context;
import android.os.Build;

import assistant.android.batman.assistanttouch.R;
import assistant.android.batman.assistanttouch.model.ActionItem;
import assistant.android.batman.assistanttouch.util.DensityConverter;

import java.util.ArrayList;

public class ShortcutFactory {

    /**
     * Every label is resolved through context.getString at the time this runs, so it reflects the
     * locale current at that moment.
     */
    public static ArrayList<ActionItem> buildShortcuts(Context context) {

        ArrayList<ActionItem> actionItemArrayList = new ArrayList<>();

        // Each builder call passes the label, true, 0 and a key; the items differ only in label,
        // key and icon, and no two keys are the same.
        ActionItem wifi = new ActionItem.Builder(context.getString(R.string.wifi), true,
                0, "WIFI")
                .setIcon(R.drawable.ic_wifi_black_24dp)
                .build();

        ActionItem bluetooth = new ActionItem.Builder(context.getString(R.string.bluetooth), true,
                0, "BLUETOOTH")
                .setIcon(R.drawable.ic_bluetooth_black_24dp)
                .build();

        // The "none" entry has key INVISIBLE and an add icon; it is added first, so it heads the
        // list.
        ActionItem nothing = new ActionItem.Builder(context.getString(R.string.none), true,
                0, "INVISIBLE")
                .setIcon(R.drawable.ic_add_black_24dp)
                .build();

        ActionItem lock = new ActionItem.Builder(context.getString(R.string.lock), true,
                0, "LOCK")
                .setIcon(R.drawable.ic_lock_black_24dp)
                .build();

        ActionItem favourite = new ActionItem.Builder(context.getString(R.string.favourite), true,
                0, "FAVORITE")
                .setIcon(R.drawable.ic_star_black_24dp)
                .build();

        // The home, recent, power and notification labels use the same string resources that
        // NotificationService compares clicked text with when choosing a global action, so
        // changing those strings affects both.
        ActionItem home = new ActionItem.Builder(context.getString(R.string.home), true,
                0, "HOME")
                .setIcon(R.drawable.ic_panorama_fish_eye_black_24dp)
                .build();

        ActionItem recent = new ActionItem.Builder(context.getString(R.string.recent), true,
                0, "RECENT")
                .setIcon(R.drawable.ic_crop_square_black_24dp)
                .build();

        ActionItem settings = new ActionItem.Builder(context.getString(R.string.settings), true,
                0, "PHONE_SETTINGS")
                .setIcon(R.drawable.ic_settings_black_24dp)
                .build();

        ActionItem location = new ActionItem.Builder(context.getString(R.string.location), true,
                0, "LOCATION")
                .setIcon(R.drawable.ic_location_on_black_24dp)
                .build();

        ActionItem airplaneMode = new ActionItem.Builder(context.getString(R.string.airplane_mode), true,
                0, "AIRPLANE")
                .setIcon(R.drawable.ic_airplanemode_active_black_24dp)
                .build();

        ActionItem rotationLock = new ActionItem.Builder(context.getString(R.string.screen_rotation), true,
                0, "ROTATION")
                .setIcon(R.drawable.ic_screen_rotation_black_24dp)
                .build();

        ActionItem torch = new ActionItem.Builder(context.getString(R.string.torch), true,
                0, "TORCH")
                .setIcon(R.drawable.ic_flash_on_black_24dp)
                .build();

        ActionItem dataInfo = new ActionItem.Builder(context.getString(R.string.data), true,
                0, "DATA")
                .setIcon(R.drawable.ic_signal_cellular_4_data)
                .build();

        ActionItem ringerInfo = new ActionItem.Builder(context.getString(R.string.ringer), true,
                0, "RINGER")
                .setIcon(R.drawable.ic_notifications_active_black_24dp)
                .build();

        ActionItem volumeUp = new ActionItem.Builder(context.getString(R.string.volumeup), true,
                0, "VOLUMEUP")
                .setIcon(R.drawable.ic_volume_up_black_24dp)
                .build();

        ActionItem volumeDown = new ActionItem.Builder(context.getString(R.string.volumedown), true,
                0, "VOLUMEDOWN")
                .setIcon(R.drawable.ic_volume_down_black_24dp)
                .build();

        ActionItem brightness = new ActionItem.Builder(context.getString(R.string.brightness), true,
                0, "BRIGHTNESS")
                .setIcon(R.drawable.ic_brightness_6_black_24dp)
                .build();

        ActionItem openAppsInfo = new ActionItem.Builder(context.getString(R.string.openapps), true,
                0, "APPS")
                .setIcon(R.drawable.ic_apps_black_24dp)
                .build();

        ActionItem deviceInfo = new ActionItem.Builder(context.getString(R.string.device), true,
                0, "DEVICE")
                .setIcon(R.drawable.ic_phone_android_black_24dp)
                .build();

        // The key is POWER_OFF, while the label's resource is the one NotificationService maps to
        // the power dialog action.
        ActionItem power = new ActionItem.Builder(context.getString(R.string.power), true,
                0, "POWER_OFF")
                .setIcon(R.drawable.ic_power_settings_new_black_24dp)
                .build();

        // Built on every call, but added to the list only on Lollipop and later.
        ActionItem screenshot = new ActionItem.Builder(context.getString(R.string.screenshot), true,
                0, "SCREENSHOT")
                .setIcon(R.drawable.ic_wallpaper_black_24dp)
                .build();

        ActionItem notification = new ActionItem.Builder(context.getString(R.string.notification), true,
                0, "NOTIFICATION")
                .setIcon(R.drawable.ic_view_list_black_24dp)
                .build();

        ActionItem hotspot = new ActionItem.Builder(context.getString(R.string.hotspot), true,
                0, "HOTSPOT")
                .setIcon(R.drawable.ic_wifi_tethering_black_24dp)
                .build();

        // The add calls fix each action's position; adding, removing or moving one shifts the
        // index of every item after it.
        actionItemArrayList.add(nothing);
        actionItemArrayList.add(airplaneMode);
        actionItemArrayList.add(openAppsInfo);
        actionItemArrayList.add(bluetooth);
        actionItemArrayList.add(brightness);
        actionItemArrayList.add(dataInfo);
        actionItemArrayList.add(deviceInfo);
        actionItemArrayList.add(favourite);
        actionItemArrayList.add(home);
        actionItemArrayList.add(hotspot);
        actionItemArrayList.add(location);
        actionItemArrayList.add(lock);
        actionItemArrayList.add(notification);
        actionItemArrayList.add(power);
        actionItemArrayList.add(recent);
        actionItemArrayList.add(ringerInfo);

        actionItemArrayList.add(rotationLock);
        // Screen capture in ScreenShotActivity uses MediaProjection, which starts at Lollipop, so
        // older devices never get this item.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            actionItemArrayList.add(screenshot);
        }
        actionItemArrayList.add(settings);
        // Torch is listed only when the device has a camera flash, as for the default items.
        if (DensityConverter.isTorchAvailable(context)) {
            actionItemArrayList.add(torch);
        }
        actionItemArrayList.add(volumeDown);
        actionItemArrayList.add(volumeUp);
        actionItemArrayList.add(wifi);

        // The caller gets a new list and can change it without affecting later calls.
        return actionItemArrayList;
    }
}
