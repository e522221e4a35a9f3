/*
 * Supplies grid cells for a list of ActionItem, each showing an icon and a label inflated from
 * layout_grid_single. Cells are recycled through a ViewHolder stored in each view's tag, so
 * findViewById runs only when a cell is first inflated. setItems swaps the backing list and tells
 * the attached view to redraw. Items whose action is "BACK" appear as empty cells, with both icon
 * and label gone.
 */
package assistant.android.batman.assistanttouch.dashboard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import assistant.android.batman.assistanttouch.R;
import assistant.android.batman.assistanttouch.model.ActionItem;
import assistant.android.batman.assistanttouch.util.DebugLog;

import java.util.ArrayList;

public class LayoutAdapter extends BaseAdapter {

    private String tag = "LayoutAdapter";

    private ArrayList<ActionItem> items;

    LayoutInflater inflater = null;

    private Context context;

    private int columns;


    public LayoutAdapter (Context c, ArrayList<ActionItem> items, int columns) {
        context = c;
        this.columns = columns;
        inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The caller's list is kept by reference; after changing it, the caller must trigger
        // notifyDataSetChanged, as setItems does.
        this.items = items;
    }

    public void setItems (ArrayList<ActionItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        // Every position reports id 0, so click handlers must identify items by position.
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.layout_grid_single, null);
            holder.label = (TextView) convertView.findViewById(R.id.adapter_grid_text);
            holder.icon = (ImageView) convertView.findViewById(R.id.adapter_grid_image);
            // Storing the holder in the tag lets a recycled view skip the lookups in the else
            // branch.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ActionItem buttonItem = items.get(position);
        DebugLog.debug(tag, "touchItem1 position "+position);
        DebugLog.debug(tag, "stage1.size "+items.size());

        // Both branches set visibility explicitly because a recycled cell may have been hidden by
        // an earlier "BACK" item; without this, a reused cell would stay blank.
        if (!buttonItem.getAction().equals("BACK")) {
            holder.icon.setVisibility(View.VISIBLE);
            holder.label.setVisibility(View.VISIBLE);
            holder.icon.setImageResource(buttonItem.getIconResId());
            holder.label.setText(buttonItem.getLabel());
        } else {
            holder.icon.setVisibility(View.GONE);
            holder.label.setVisibility(View.GONE);
        }

        return convertView;
    }

    static class ViewHolder {
        TextView label;
        ImageView icon;
    }

}
