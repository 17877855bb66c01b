/*
 * Tapping anywhere on RoutePhotoActivity2's map closes the selected marker's info window and
 * clears the selection; with no marker selected the tap does nothing.
 */
package com.privilia.android.chinahiking;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.LatLng;

class MapClickListener implements AMap.OnMapClickListener {

    final RoutePhotoActivity2 activity;

    MapClickListener(RoutePhotoActivity2 activity) {
        this.activity = activity;
    }

    @Override
    public void onMapClick(LatLng latLng) {
        if (this.activity.selectedMarker != null) {
            this.activity.selectedMarker.hideInfoWindow();
            this.activity.selectedMarker = null;
        }
    }
}
