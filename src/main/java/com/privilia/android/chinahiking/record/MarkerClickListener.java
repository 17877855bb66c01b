/*
 * Map marker click handler that stores the tapped marker on the activity, shows its info window
 * and logs its snippet.
 */
package com.privilia.android.chinahiking.record;

import android.util.Log;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.Marker;

class MarkerClickListener implements AMap.OnMarkerClickListener {
    final MainActivity4 activity;

    MarkerClickListener(MainActivity4 mainActivity4) {
        this.activity = mainActivity4;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        this.activity.lastTappedMarker = marker;
        this.activity.lastTappedMarker.showInfoWindow();
        Log.d("ChinaHiking", "show marker infoWindow:" + marker.getSnippet());
        // Returning true marks the click as handled, so the map's default marker behaviour does
        // not also run.
        return true;
    }
}
