/*
 * Checks, and if needed requests, a set of runtime permissions on behalf of one Activity. Below
 * API 23 (M), every permission counts as granted. requestIfNeeded returns true only when all
 * permissions are already held. When it returns false on M or later, the answer arrives later in
 * the activity's onRequestPermissionsResult with the given request code.
 */
package assistant.android.batman.assistanttouch.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

public class PermissionsForM {
    private String tag = "PermissionsForM";

    private Activity activity = null;
    private String[] permissions;
    private int requestCode;

    public PermissionsForM(Activity activity, String[] permissions, int requestCode) {
        this.activity = activity;
        this.permissions = permissions;
        this.requestCode = requestCode;
    }


    /**
     * A false result means a request was just issued, not that it was denied; the caller must wait
     * for the callback.
     */
    public boolean requestIfNeeded() {
        if(hasPermissions()) {
            DebugLog.debug(tag,"permission available..");
            return true;
        } else {
            DebugLog.debug(tag, "invoke permission here...");
            // hasPermissions always returns true below M, so this branch runs only on M or later;
            // the guard keeps the API 23 call requestPermissions behind a version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                activity.requestPermissions(permissions, requestCode);
            }
        }
        return false;
    }


    public boolean hasPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Stops at the first permission not granted. An empty array passes the loop and yields
            // true.
            for (String permission : permissions) {
                if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }
}
