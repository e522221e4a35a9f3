/*
 * Shows a confirmation dialog: the confirm button calls back into a listener, and the cancel
 * button only dismisses the dialog and shows a short error toast. The listener lives in a static
 * field set by newInstance, so newInstance must run before the dialog is shown. Each later call
 * replaces the listener for every instance, including one already open. On Lollipop and later the
 * dialog uses the platform Material light alert theme.
 */
package assistant.android.batman.assistanttouch.dashboard;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import assistant.android.batman.assistanttouch.R;

public class AccessUsageDialog extends DialogFragment {
    /**
     * Static, so all instances share one listener, and it is kept in neither the fragment's
     * arguments nor its saved state.
     */
    private static AccessUsageListener listener;
    private String tag = "AccessUsageDialog";

    public static AccessUsageDialog newInstance(AccessUsageListener newListener) {
        AccessUsageDialog dialog = new AccessUsageDialog();
        listener = newListener;
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.access_usage_dialog, container, false);
        // Window features must be requested before the dialog's content is set, so the title is
        // removed here.
        getDialog()
                .getWindow()
                .requestFeature(Window.FEATURE_NO_TITLE);

        TextView okBtn = (TextView) rootView.findViewById(R.id.access_usuage_ok);
        TextView cancelBtn = (TextView) rootView.findViewById(R.id.access_usuage_cancel);


        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Relies on newInstance having stored a listener; it runs before dismiss, while
                // the dialog is still attached.
                listener.onConfirm();
                dismiss();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                Toast.makeText(getActivity(), getString(R.string.usage_permission_error),
                        Toast.LENGTH_SHORT).show();
            }
        });

        return rootView;
    }

    public interface AccessUsageListener {
        void onConfirm();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // setStyle must run before super.onCreateDialog builds the dialog, which reads the style;
        // older releases keep the default style.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setStyle(STYLE_NORMAL, android.R.style.Theme_Material_Light_Dialog_Alert);
        }
        return super.onCreateDialog(savedInstanceState);
    }
}
