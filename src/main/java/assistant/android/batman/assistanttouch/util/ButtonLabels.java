/*
 * Maps action keys such as "WIFI" or "TORCH" to display strings taken from string resources. The
 * map is filled lazily on the first getLabel call, using the resources of the Context passed to
 * that call. After that it is shared statically and never refilled, so later contexts, and any
 * locale they carry, are not consulted.
 */
package assistant.android.batman.assistanttouch.util;

import android.content.Context;

import assistant.android.batman.assistanttouch.R;

import java.util.HashMap;

public class ButtonLabels {

    /**
     * Static map, null until the first getLabel call; once filled it holds 27 entries.
     */
    static HashMap<String, String> labels;

    public static String getLabel(String action, Context context) {
        initLabels(context);
        // An unknown key returns null. The table has "APP_BACK" but no "BACK" key, so
        // getLabel("BACK") returns null.
        return labels.get(action);
    }

    private static void initLabels(Context context) {
        // Only the first call fills the map; every later call returns straight away, whatever
        // Context it passes.
        if(labels == null) {
            labels = new HashMap<String, String>();
            // Keys are matched exactly and case-sensitively, so "wifi" would not find this entry.
            labels.put("WIFI", context.getResources().getString(R.string.wifion));
            labels.put("RINGER", context.getResources().getString(R.string.ringer));
            labels.put("FAVORITE", context.getResources().getString(R.string.favourite));
            labels.put("HOME", context.getResources().getString(R.string.home));
            labels.put("RECENT", context.getResources().getString(R.string.recent));
            labels.put("APP_BACK", context.getResources().getString(R.string.back));
            labels.put("PHONE_SETTINGS", context.getResources().getString(R.string.settings));
            labels.put("BLUETOOTH", context.getResources().getString(R.string.bluetoothon));
            labels.put("ROTATION", context.getResources().getString(R.string.autorotation));
            labels.put("LOCK", context.getResources().getString(R.string.lock));
            labels.put("PLUS", context.getResources().getString(R.string.plus));
            labels.put("BRIGHTNESS", context.getResources().getString(R.string.brightness));
            labels.put("TORCH", context.getResources().getString(R.string.torch_on));
            labels.put("LOCATION", context.getResources().getString(R.string.gpson));
            labels.put("VOLUMEDOWN", context.getResources().getString(R.string.volumedown));
            labels.put("VOLUMEUP", context.getResources().getString(R.string.volumeup));
            labels.put("AIRPLANE", context.getResources().getString(R.string.airplane_on));
            labels.put("RAM", context.getResources().getString(R.string.clear_ram));
            labels.put("DATA", context.getResources().getString(R.string.data_on));
            labels.put("APPS", context.getResources().getString(R.string.openapps));
            labels.put("CAMERA", context.getResources().getString(R.string.camera));
            labels.put("DEVICE", context.getResources().getString(R.string.device));
            labels.put("POWER_OFF", context.getResources().getString(R.string.power));
            labels.put("NOTIFICATION", context.getResources().getString(R.string.notification));
            labels.put("SCREENSHOT", context.getResources().getString(R.string.screenshot));
            labels.put("HOTSPOT", context.getResources().getString(R.string.hotspot_on));
            labels.put("CUSTOM", context.getResources().getString(R.string.floating_apps));

        }
    }

}
