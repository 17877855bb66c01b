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
        // Captures the container's measured size only once, with mapMeasured as the done flag.
        // The size is passed to the route follower.
        if (!this.activity.mapMeasured) {
            this.activity.mapHeight = this.activity.mapContainer.getMeasuredHeight();
            this.activity.mapWidth = this.activity.mapContainer.getMeasuredWidth();
            this.activity.mapMeasured = true;
            Log.d("ChinaHiking", "---Measure map:H" + this.activity.mapHeight + ",W" + this.activity.mapWidth);
        }
        return true;
    }
}
