/*
 * Click handler that hides the route list activity's progress overlay when that overlay is tapped.
 */
package com.privilia.android.chinahiking.entrance;

import android.util.Log;
import android.view.View;

/**
 * Hide the progress bar
 */
class ProgressHideListener implements View.OnClickListener {
    final RouteListActivity activity;

    ProgressHideListener(RouteListActivity _activity) {
        this.activity = _activity;
    }

    @Override
    public void onClick(View v) {
        Log.d("ChinaHiking", "RouteListActivity: flProgress.onClick()===");
        // GONE removes the overlay from layout, and clearing progressShowing keeps the activity's
        // flag in step with what is on screen.
        this.activity.progressLayout.setVisibility(View.GONE);
        this.activity.progressShowing = false;
    }
}
