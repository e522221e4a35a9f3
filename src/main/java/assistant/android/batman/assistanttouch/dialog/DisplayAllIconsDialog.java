package assistant.android.batman.assistanttouch.dialog;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import assistant.android.batman.assistanttouch.R;
import assistant.android.batman.assistanttouch.model.ActionItem;
import assistant.android.batman.assistanttouch.dashboard.ShortcutFactory;
import assistant.android.batman.assistanttouch.overlay.OptionsAdapter;

public class DisplayAllIconsDialog extends DialogFragment {

    private String tag = "DisplayAllIconsDialog";

    /**
     * Static, so it is shared by every instance of the dialog. It is cleared when a dialog is
     * destroyed, so it keeps no destroyed caller.
     */
    static IconSelectListener listener;

    /**
     * Each call replaces the listener for all open dialogs, so the most recent caller receives
     * every pick.
     */
    public static DisplayAllIconsDialog newInstance(IconSelectListener l) {
        listener = l;
        DisplayAllIconsDialog frag = new DisplayAllIconsDialog();

        Bundle args = new Bundle();
        frag.setArguments(args);

        return frag;
    }

    public interface IconSelectListener {
        void onIconSelected(ActionItem item);
    }

    public DisplayAllIconsDialog() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate a layout. We pass it the container for the correct layout params, even though
        // we don't attach it now.

        View view = inflater.inflate(R.layout.alloptions_fragment_layout, container, false);

        GridView list = (GridView) view.findViewById(R.id.all_options_grid);
        
        // The grid lists every shortcut that ShortcutFactory builds.
        final OptionsAdapter adapter = new OptionsAdapter(view.getContext(), ShortcutFactory.buildShortcuts(getActivity().getApplicationContext()));
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                ActionItem item = (ActionItem)adapter.getItem(position);

                // Set by newInstance; a dialog recreated by the system, or left open under
                // another, reports to its activity.
                if (listener == null) {
                    listener = (IconSelectListener) getActivity();
                }
                listener.onIconSelected(item);
                DisplayAllIconsDialog.this.dismiss();
            }
        });

        // getDialog returns a dialog only when the fragment is shown as a dialog.
        getDialog().setTitle(R.string.assistant_touch_list);

        return view;
    }

}
