/*
 * Fills the grid cells from a list of ActionItem, inflating options_grid_single for new cells and
 * reusing recycled ones. For each position it sets the visibility first and then the label and
 * icon. These come from the item's SecuredApp for app items and from the item's own label and
 * resource id otherwise.
 */
package assistant.android.batman.assistanttouch.overlay;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import assistant.android.batman.assistanttouch.R;
import assistant.android.batman.assistanttouch.dashboard.LayoutAdapter;
import assistant.android.batman.assistanttouch.model.ActionItem;

import java.util.ArrayList;

/**
 * Grid adapter of the menu and of the shortcut list. Each cell holds the label first and the icon
 * second, the order NotificationService reads a clicked cell in.
 */
public class OptionsAdapter extends LayoutAdapter {

    private LayoutInflater inflater;

    public OptionsAdapter(Context context, ArrayList<ActionItem> items) {
        super(context, items, 3);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell is reused as it is; every value it shows is set again below, so nothing
        // from its previous item survives.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.options_grid_single, parent, false);
        }
        TextView label = (TextView) convertView.findViewById(R.id.option_text);
        ImageView icon = (ImageView) convertView.findViewById(R.id.option_image);
        ActionItem item = (ActionItem) getItem(position);

        // A hidden item keeps its cell but shows nothing, so later cells do not shift.
        int visibility = item.isVisible() ? View.VISIBLE : View.INVISIBLE;
        label.setVisibility(visibility);
        icon.setVisibility(visibility);
        // Type 2 items read their name and icon through getApp, so such items must be built with
        // setApp.
        if (item.getType() == 2) {
            label.setText(item.getApp().getAppName());
            icon.setImageDrawable(item.getApp().getIcon());
        } else {
            label.setText(item.getLabel());
            icon.setImageResource(item.getIconResId());
        }
        return convertView;
    }
}
