/*
 * Makes sure one runtime permission, named by the "permissions" string extra, is held, then opens
 * the camera capture screen; it closes itself in every outcome. If the permission is already held,
 * the camera starts at once. Otherwise PermissionsForM asks for it, and the result handler for
 * code 1001 starts the camera on grant or simply closes on denial.
 */
package assistant.android.batman.assistanttouch.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.MediaStore;

import assistant.android.batman.assistanttouch.R;

public class PermissionsCheckForM extends Activity {
    private String tag = "PermissionsCheckForM";

    private boolean checkPermissions(String[] permissions) {
        // Request code 1001 must match the case in onRequestPermissionsResult, or the result is
        // ignored.
        PermissionsForM p = new PermissionsForM(this, permissions, 1001);
        return p.requestIfNeeded();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.permissions_check);

        Intent intent = getIntent();
        String permission = intent.getStringExtra("permissions");
        // If the permission is already held, no request is made and onRequestPermissionsResult is
        // never called, so the camera is opened here.
        if (checkPermissions(new String[] {permission})) {
            // finish() only schedules this activity to close, so startActivity on the next line
            // still runs from it.
            finish();
            Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            startActivity(camera);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1001:
                // An interrupted request delivers no results; treat it as denied.
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    finish();
                } else {
                    finish();
                    Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    startActivity(camera);
                }
                break;

        }
    }
}
