/*
 * Stores the spinner choice as the activity's routeType, offset so that position 0 becomes 1001
 * and position 2 becomes 1003. It shows the matching name from routeTypeNames, which must be
 * indexed like the spinner items.
 */
package com.privilia.android.chinahiking;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

class RouteTypeSelectedListener implements AdapterView.OnItemSelectedListener {

    final LongPressRouteListActivity activity;

    RouteTypeSelectedListener(LongPressRouteListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        int routeType = position + 1001;

        Log.d("ChinaHiking", "route type selected: " + String.valueOf(routeType));
        activity.routeType = routeType;
        activity.routeTypeView.setText(activity.routeTypeNames[position]);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

}
