/*
 * Hides RoutePhotoActivity2's progress overlay when it is tapped and clears progressShown, so the
 * flag matches the overlay's visibility again.
 */
package com.privilia.android.chinahiking;

import android.util.Log;
import android.view.View;

class PhotoProgressClickListener implements View.OnClickListener {

    final RoutePhotoActivity2 activity;

    PhotoProgressClickListener(RoutePhotoActivity2 activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Log.d("ChinaHiking", "RouteListActivity: flProgress.onClick()===");
        activity.progressLayout.setVisibility(View.GONE);
        activity.progressShown = false;
    }

}
