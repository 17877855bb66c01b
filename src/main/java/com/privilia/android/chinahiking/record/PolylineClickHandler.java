/*
 * Receives polyline taps on the recording map; it keeps the activity reference, but the click
 * method has an empty body.
 */
package com.privilia.android.chinahiking.record;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.Polyline;

/**
 * Polyline click — nothing is done.
 */
class PolylineClickHandler implements AMap.OnPolylineClickListener {
    final MainActivity4 activity;

    PolylineClickHandler(MainActivity4 activity) {
        this.activity = activity;
    }

    @Override
    public void onPolylineClick(Polyline polyline) {
    }
}
