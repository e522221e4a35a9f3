/*
 * Activity that shows the floating_apps_removed layout and closes itself when its ok view is
 * clicked; it keeps no state and returns no result.
 */
package assistant.android.batman.assistanttouch.util;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import assistant.android.batman.assistanttouch.R;

/**
 * Tells the user that the floating apps shortcut was taken out of the menu and where to put it
 * back. OK closes it.
 */
public class FloatingAppsRemovedDialog extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.floating_apps_removed);
        findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // finish ends only this activity, so the screen underneath shows again.
                finish();
            }
        });
    }
}
