/*
 * Records the group chosen in a share screen's spinner as that screen's groupId.
 */
package com.privilia.android.chinahiking;

import android.view.View;
import android.widget.AdapterView;

class GroupSpinnerListener implements AdapterView.OnItemSelectedListener {
    final RouteShareActivity activity;

    GroupSpinnerListener(RouteShareActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The spinner lists the names of activity.groups in the same order.
        activity.groupId = activity.groups.get(position).getSgid();
    }

    /**
     * Clearing the selection leaves the last groupId in place.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
