/*
 * Shows LongPressRouteListActivity's second in-app share hint while the switch is checked and
 * hides it otherwise.
 */
package com.privilia.android.chinahiking;

import android.view.View;
import android.widget.CompoundButton;

class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

    final LongPressRouteListActivity activity;

    CheckedChangeListener(LongPressRouteListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // GONE takes the hint out of the layout instead of only making it invisible.
        this.activity.inAppShareHint2.setVisibility(isChecked ? View.VISIBLE : View.GONE);
    }
}
