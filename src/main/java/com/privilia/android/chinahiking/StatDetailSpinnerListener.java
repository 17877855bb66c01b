/*
 * Selecting a route type maps the spinner position through routeTypeIds into activity.routeType
 * and reloads the routes, so routeTypeIds must follow the spinner's item order.
 */
package com.privilia.android.chinahiking;

import android.view.View;
import android.widget.AdapterView;

class StatDetailSpinnerListener implements AdapterView.OnItemSelectedListener {
    final StatActivity2 activity;

    StatDetailSpinnerListener(StatActivity2 activity) {
        this.activity = activity;
    }

    @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        activity.routeType = activity.routeTypeIds.get(position);
        activity.loadRoutes();
    }

    @Override public void onNothingSelected(AdapterView<?> parent) {
    }
}
