package com.privilia.android.chinahiking;

import android.view.View;

/**
 * Closes the menu with result code 5, which the callers take as "share this route".
 */
class CloseActivityListener implements View.OnClickListener {

    final LongPressRouteListActivity activity;

    CloseActivityListener(LongPressRouteListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.setResult(5);
        activity.finish();
    }
}
