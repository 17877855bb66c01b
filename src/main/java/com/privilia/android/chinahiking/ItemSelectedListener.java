/*
 * Stores the spinner position chosen for arrow frequency in LongPressRouteListActivity, using -1
 * when the selection is cleared so readers can tell no entry is chosen.
 */
package com.privilia.android.chinahiking;

import android.view.View;
import android.widget.AdapterView;

class ItemSelectedListener implements AdapterView.OnItemSelectedListener {

    final LongPressRouteListActivity activity;

    ItemSelectedListener(LongPressRouteListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        this.activity.arrowFrequencyIndex = position;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        this.activity.arrowFrequencyIndex = -1;
    }
}
