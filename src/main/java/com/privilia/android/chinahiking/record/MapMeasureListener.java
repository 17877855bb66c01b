package com.privilia.android.chinahiking.record;

import android.util.Log;
import android.view.ViewTreeObserver;

class MapMeasureListener implements ViewTreeObserver.OnPreDrawListener {
    final MainActivity4 activity;

    MapMeasureListener(MainActivity4 mainActivity4) {
        this.activity = mainActivity4;
    }

    @Override
    public boolean onPreDraw() {
        // Captures the container's measured size only once, with needsRedraw as the done flag.
        // Height goes to followLineColor and width to followLineWidth, the size passed to the route follower.
        if (!this.activity.needsRedraw) {
            this.activity.followLineColor = this.activity.mapContainer.getMeasuredHeight();
            this.activity.followLineWidth = this.activity.mapContainer.getMeasuredWidth();
            this.activity.needsRedraw = true;
            Log.d("ChinaHiking", "---Measure map:H" + this.activity.followLineColor + ",W" + this.activity.followLineWidth);
        }
        return true;
    }
}
