/*
 * Handles picks in the route-planning start spinner. It copies the chosen marker's index, title
 * and formatted coordinates into the activity's shared fields, and enables the navigate button
 * once the destination spinner also holds a pick.
 */
package com.privilia.android.chinahiking;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.privilia.android.chinahiking.bean.MarkerBean;

class FromSelectionListener implements AdapterView.OnItemSelectedListener {

    final RoutePlanningActivity2 activity;

    FromSelectionListener(RoutePlanningActivity2 activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Log.d("ChinaHiking", "spFrom selected: " + position);
        activity.fromIndex = position;
        // position is used directly as an index into MyApplication.markers, so the spinner's
        // entries must follow that list's order.
        MarkerBean markerBean = MyApplication.markers.get(position);
        activity.fromLabel = markerBean.getTitle();
        // Origin is the formatted latitude, a semicolon, then the formatted longitude.
        activity.originName = activity.coordFormat.format(markerBean.getLatitude()) + ';' + activity.coordFormat.format(markerBean.getLongitude());
        if (activity.toIndex > -1) {
            activity.navigateButton.setEnabled(true);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
