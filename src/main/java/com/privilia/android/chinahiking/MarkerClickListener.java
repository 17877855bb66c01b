/*
 * Records the tapped map marker as RoutePhotoActivity2's selected marker and opens its info
 * window.
 */
package com.privilia.android.chinahiking;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.Marker;

class MarkerClickListener implements AMap.OnMarkerClickListener {

    final RoutePhotoActivity2 activity;

    MarkerClickListener(RoutePhotoActivity2 activity) {
        this.activity = activity;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        activity.selectedMarker = marker;
        activity.selectedMarker.showInfoWindow();

        // Returning true consumes the click, so the map skips its default marker handling.
        return true;
    }

}
