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
        // Height goes to sharedLineWidth and width to followSpeedIndex.
        if (!this.activity.needsRedraw) {
            this.activity.sharedLineWidth = this.activity.mapContainer.getMeasuredHeight();
            this.activity.followSpeedIndex = this.activity.mapContainer.getMeasuredWidth();
            this.activity.needsRedraw = true;
            Log.d("ChinaHiking", "---Measure map:H" + this.activity.sharedLineWidth + ",W" + this.activity.followSpeedIndex);
        }
        return true;
    }
}
