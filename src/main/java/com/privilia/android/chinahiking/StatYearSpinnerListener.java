/*
 * Selecting a spinner item passes the id at the same position in routeIds to updateStats on
 * StatActivity, and clearing the selection does nothing.
 */
package com.privilia.android.chinahiking;

import android.view.View;
import android.widget.AdapterView;

class StatYearSpinnerListener implements AdapterView.OnItemSelectedListener {
    final StatActivity activity;

    StatYearSpinnerListener(StatActivity activity) {
        this.activity = activity;
    }

    @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        activity.updateStats(activity.routeIds.get(position));
    }

    @Override public void onNothingSelected(AdapterView<?> parent) {
    }
}
