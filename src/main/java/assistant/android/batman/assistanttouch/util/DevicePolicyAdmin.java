/*
 * Shows a yes/no screen with three description texts. On yes it opens the system's
 * add-device-admin screen for MyDevicePolicyReceiver, passing the same three texts as the
 * explanation, then closes; on no it just closes. The button listeners are attached in onResume
 * only while the admin is inactive, so on a first resume with the admin already active the buttons
 * do nothing. The nested receiver shows a toast when the admin is enabled or disabled, and on
 * enable it also locks the screen at once.
 */
package assistant.android.batman.assistanttouch.util;

import android.app.Activity;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import assistant.android.batman.assistanttouch.R;

/*Asks the user to activate this app as a device administrator, which allows it to lock the screen. */

public class DevicePolicyAdmin extends Activity {

    DevicePolicyManager policyManager;
    Button yesButton, noButton;
    ComponentName adminComponent;
    TextView description1View, description2View, description3View;

    /**
     * This relies on onCreate having set both policyManager and adminComponent, so it can only run
     * from onResume onward.
     */
    private boolean isDeviceAdminActive(){
        return policyManager.isAdminActive(adminComponent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.admin_dialog_layout);

        description1View = (TextView) findViewById(R.id.description1);
        description2View = (TextView) findViewById(R.id.description2);
        description3View = (TextView) findViewById(R.id.description3);
        yesButton = (Button)findViewById(R.id.yes);
        noButton = (Button)findViewById(R.id.no);

        policyManager = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);

        // onEnabled builds the same component from the same receiver class, so both check one
        // admin entry.
        adminComponent = new ComponentName(this, MyDevicePolicyReceiver.class);

        description1View.setText(R.string.description1);
        description2View.setText(R.string.description2);
        description3View.setText(R.string.description3);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The check runs on each resume; listeners attached on an earlier resume stay in place
        // even if the admin has since become active.
        if(!isDeviceAdminActive()){
            yesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent activateDeviceAdminWizardIntent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                    activateDeviceAdminWizardIntent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
                    // The explanation joins the three description strings with newlines, matching
                    // the three text views on this screen.
                    activateDeviceAdminWizardIntent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,getString(R.string.description1)+"\n"+getString(R.string.description2)+"\n"+getString(R.string.description3));
                    startActivity(activateDeviceAdminWizardIntent);

                    // The activity closes right after launching the system screen, so it does not
                    // wait for that screen's result.
                    finish();
                }
            });

            noButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }
    }

    public static class MyDevicePolicyReceiver extends DeviceAdminReceiver {

        @Override
        public CharSequence onDisableRequested(Context context, Intent intent) {
            // The system shows this text when the user asks to deactivate the admin.
            return "Requesting to disable Device Admin";
        }

        @Override
        public void onEnabled(Context context, Intent intent) {
            Toast.makeText(context,R.string.device_admin_is_now_enabled, Toast.LENGTH_SHORT).show();
            try{
                DevicePolicyManager policyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

                ComponentName adminComponent = new ComponentName(context, MyDevicePolicyReceiver.class);

                // lockNow is only allowed for an active admin, so the state is checked first; any
                // exception from this block is ignored.
                if(policyManager.isAdminActive(adminComponent)){
                    // The screen locks immediately after the user grants admin rights.
                    policyManager.lockNow();
                }
            }catch (Exception e){}
        }

        @Override
        public void onDisabled(Context context, Intent intent) {
            Toast.makeText(context,R.string.device_admin_disabled, Toast.LENGTH_SHORT).show();
        }
    }
}
