/*
 * Builds the rows of a marker list with a view holder. Each row shows the marker's title, its
 * creation time and whether it is selected. In color mode a row also shows a colored dot and an
 * overflow icon, and the icon's tag carries the row position for MarkerInfoClickListener.
 */
package com.privilia.android.chinahiking.record;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.privilia.android.chinahiking.HikingUtils;
import com.privilia.android.chinahiking.R;
import com.privilia.android.chinahiking.bean.MarkerBean;

import java.util.List;

public class MarkerListAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<MarkerBean> markers;
    /**
     * color, drawableRes, title and makeTime are scratch values overwritten on each getView call,
     * not per-row state.
     */
    private int color;
    private int drawableRes;
    private String title;
    private String makeTime;
    /**
     * Fixed at construction, so a recycled row always has the layout that this mode needs.
     */
    private boolean showColor;
    private View.OnClickListener clickListener;


    /**
     * The list is kept by reference, so changes to it show up after the adapter is told to
     * refresh.
     */
    public MarkerListAdapter(Context context, List<MarkerBean> markers, boolean showColor, View.OnClickListener clickListener) {
        this.inflater = LayoutInflater.from(context);
        this.markers = markers;
        this.showColor = showColor;
        this.clickListener = clickListener;
    }

    @Override
    public int getCount() {
        return markers.size();
    }

    @Override
    public Object getItem(int position) {
        return markers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position serves as the id, so ids are not stable across list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MarkerRowHolder holder;
        View rowView = convertView;
        if (rowView == null) {
            holder = new MarkerRowHolder();
            // Only the color layout has an overflow icon; in the other mode overflowView stays
            // null and is never touched.
            if(showColor) {
                rowView = inflater.inflate(R.layout.row_marker_list_2, null);
                holder.overflowView = (ImageView) rowView.findViewById(R.id.ivOverflow);
            }
            else
                rowView = inflater.inflate(R.layout.row_marker_list, null);
            holder.titleView = (TextView) rowView.findViewById(R.id.tvMarkerDesc);
            holder.dateView = (TextView) rowView.findViewById(R.id.tvMarkerDate);
            holder.colorView = (ImageView) rowView.findViewById(R.id.ivMarkerColor);

            holder.rowView = rowView;
            rowView.setTag(holder);
        }
        else
            holder = (MarkerRowHolder) rowView.getTag();


        MarkerBean marker = markers.get(position);

        if(showColor) {
            color = marker.getColor();
            // Codes 0 to 4 pick a dot drawable, e.g. 3 gives redblue_circle3; any other code hides
            // the dot. Visibility is reset on every row because rows are recycled.
            if(color >= 0 && color < 5) {
                holder.colorView.setVisibility(View.VISIBLE);
                switch (color) {
                    case 0:
                        drawableRes = R.drawable.red_circle3;
                        break;
                    case 1:
                        drawableRes = R.drawable.green_circle3;
                        break;
                    case 2:
                        drawableRes = R.drawable.blue_circle3;
                        break;
                    case 3:
                        drawableRes = R.drawable.redblue_circle3;
                        break;
                    case 4:
                        drawableRes = R.drawable.greenblue_circle3;
                        break;
                }
                holder.colorView.setImageResource(drawableRes);
            } else
                holder.colorView.setVisibility(View.GONE);

            // The listener and the position tag are set on every bind, so a recycled row reports
            // its new position.
            holder.overflowView.setOnClickListener(clickListener);
            holder.overflowView.setTag(Integer.valueOf(position));
        }

        title = marker.getTitle();
        // Empty or null titles hide the title view rather than leaving a blank line.
        if (title == null || "".equals(title))
            holder.titleView.setVisibility(View.GONE);
        else {
            holder.titleView.setVisibility(View.VISIBLE);
            holder.titleView.setText(title);
        }

        makeTime = HikingUtils.formatTimestamp(marker.getMakeTime(), DateUtils.FORMAT_SHOW_DATE
                | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_TIME);
        holder.dateView.setText(makeTime);
        // Selected rows get a background that depends on the mode; unselected rows have it
        // cleared, so a recycled row never keeps an old highlight.
        if(marker.getSelected())
            holder.rowView.setBackgroundResource(showColor ? R.color.route_marker_row_clicked_background
                : R.color.myroute_row_clicked_background);
        else
            holder.rowView.setBackgroundResource(0);

        return rowView;
    }

    private class MarkerRowHolder {
        public View rowView;
        public TextView titleView;
        public TextView dateView;
        public ImageView colorView;
        public ImageView overflowView;
    }
}
