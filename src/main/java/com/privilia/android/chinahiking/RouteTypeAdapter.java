/*
 * Adapter whose rows each show one icon from the route_type_icon_arrays resource array. The item
 * count is the array length. Both the closed view and the drop-down rows come from createRow,
 * which inflates a fresh row layout on every call.
 */
package com.privilia.android.chinahiking;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

public class RouteTypeAdapter extends BaseAdapter {

    private Context context;
    private ImageView iconView;
    /**
     * Read once in the constructor and kept for the adapter's lifetime; position n maps to the
     * n-th icon.
     */
    private TypedArray iconArray;

    public RouteTypeAdapter(Context context) {
        this.context = context;

        iconArray = this.context.getResources().obtainTypedArray(R.array.route_type_icon_arrays);
    }


    public View createRow( int index, View convertView,  ViewGroup parent) {
        View rowView = LayoutInflater.from (context).inflate(
                R.layout.route_type_row, parent, false);

        // iconView is overwritten on every call, so it only refers to the most recently built row.
        iconView = (ImageView) rowView.findViewById(R.id.ivRouteTypeIcon);

        // getResourceId returns -1 when the entry at index is not a resource.
        iconView.setImageResource(iconArray.getResourceId(index, -1));

        return rowView;
    }

    @Override
    public int getCount() {
        return iconArray.length();
    }


    @Override
    public View getDropDownView(int index, View convertView,  ViewGroup parent) {
        return createRow(index, convertView, parent);
    }

    /**
     * Returns a newly inflated row with no parent rather than a data object, and creates a new
     * view on each call.
     */
    @Override
    public Object getItem(int position) {
        View rowView = LayoutInflater.from (context).inflate(
                R.layout.route_type_row, null);

        iconView = (ImageView) rowView.findViewById(R.id.ivRouteTypeIcon);

        iconView.setImageResource(iconArray.getResourceId(position, -1));

        return rowView;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id.
        return position;
    }

    @Override
    public View getView(int index, View convertView,  ViewGroup parent) {

        return createRow(index, convertView, parent);

    }

}
