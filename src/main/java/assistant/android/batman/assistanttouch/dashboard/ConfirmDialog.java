/*
 * Shows a two-button AlertDialog and reports the user's choice through ConfirmListener. The caller
 * supplies the title, the message and whether back or an outside touch may dismiss it, while the
 * discard and cancel labels come from resources.
 */
package assistant.android.batman.assistanttouch.dashboard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import assistant.android.batman.assistanttouch.R;

/**
 * Asks whether unsaved changes are to be discarded. The discard button answers true, cancel
 * answers false.
 */
public class ConfirmDialog {

    /**
     * When cancelable is true and the dialog is dismissed without pressing a button, neither click
     * handler runs, so the listener gets no call at all in that case.
     */
    public void show(Activity activity, final ConfirmListener listener, String title, String message, boolean cancelable) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(R.string.discard, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onConfirm(true);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onConfirm(false);
                    }
                })
                .show();
    }

    public interface ConfirmListener {
        void onConfirm(boolean isConfirmed);
    }
}
