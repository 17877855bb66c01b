/*
 * Handles picks in the route-planning destination spinner. It copies the chosen marker's index,
 * title and formatted coordinates into the activity's shared fields, and enables the navigate
 * button once the start spinner also holds a pick.
 */
package com.privilia.android.chinahiking;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.privilia.android.chinahiking.bean.MarkerBean;

class ToSelectionListener implements AdapterView.OnItemSelectedListener {

    final RoutePlanningActivity2 activity;

    ToSelectionListener(RoutePlanningActivity2 activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Log.d("ChinaHiking", "spTo selected: " + position);
        activity.toIndex = position;
        // position is used directly as an index into MyApplication.markers, so the spinner's
        // entries must follow that list's order.
        MarkerBean markerBean = MyApplication.markers.get(position);
        activity.toLabel = markerBean.getTitle();
        // Destination is the formatted latitude, a semicolon, then the formatted longitude.
        activity.destinationName = activity.coordFormat.format(markerBean.getLatitude()) + ';' + activity.coordFormat.format(markerBean.getLongitude());
        if (activity.fromIndex > -1) {
            activity.navigateButton.setEnabled(true);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
