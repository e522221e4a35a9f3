/*
 * Feeds a grid of ActionItems, one cell per item holding an icon and a label, and reuses cells
 * through a ViewHolder kept in each view's tag. A null or hidden item leaves its cell in the grid
 * but invisible, so the items after it keep their positions. Only items of type 4 or 2 take their
 * icon and name from the attached SecuredApp.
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
import assistant.android.batman.assistanttouch.model.SecuredApp;

import java.util.ArrayList;

public class AppListAdapter extends BaseAdapter {

    private LayoutInflater inflater = null;
    private ArrayList<ActionItem> items;
    private Context context;

    public AppListAdapter(Context con, ArrayList<ActionItem> _items) {
        context = con;
        inflater = (LayoutInflater
                ) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        items = _items;
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    /**
     * Every item reports id 0, so ids cannot tell items apart.
     */
    public long getItemId(int position) {
        return 0;
    }

    static class ViewHolder {
        TextView label;
        ImageView icon;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        final ViewHolder viewHolder;
        // A cell is inflated, and its two child views looked up, only when no recycled view is
        // offered; a recycled view brings its holder back through getTag.
        if (convertView == null) {

            viewHolder = new ViewHolder();
            view = inflater.inflate(R.layout.grid_single_all_apps, null);
            viewHolder.label = (TextView) view.findViewById(R.id.grid_text);
            viewHolder.icon = (ImageView) view.findViewById(R.id.grid_image);
            view.setTag(viewHolder);

        } else {

            viewHolder = (ViewHolder) view.getTag();
        }

        ActionItem actionItemFav = items.get(position);
        // INVISIBLE rather than GONE keeps the cell's space, and a reused cell that was hidden is
        // made visible again here before it is filled.
        if (actionItemFav != null && actionItemFav.isVisible()) {
            viewHolder.icon.setVisibility(View.VISIBLE);
            viewHolder.label.setVisibility(View.VISIBLE);
            if (actionItemFav.getType() == 4 ||
                    actionItemFav.getType() == 2) {


                SecuredApp app = actionItemFav.getApp();
                viewHolder.icon.setImageDrawable(app.getIcon());

                viewHolder.label.setText(app.getAppName());

            }
        } else {
            viewHolder.label.setVisibility(View.INVISIBLE);
            viewHolder.icon.setVisibility(View.INVISIBLE);
        }
        return view;
    }

}
