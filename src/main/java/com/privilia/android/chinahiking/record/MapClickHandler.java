/*
 * Handles taps on the recording map by closing an open marker info window or by entering marking
 * mode, which places a new marker at the tapped point for the user to position.
 */
package com.privilia.android.chinahiking.record;

import android.util.Log;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;

/**
 * Map click -- enable/cancel marking mode.
 */
class MapClickHandler implements AMap.OnMapClickListener {
    final MainActivity4 activity;

    MapClickHandler(MainActivity4 activity) {
        this.activity = activity;
    }

    @Override
    public void onMapClick(LatLng point) {
        // Map click -- enable/cancel marking mode.
        Log.d("ChinaHiking", "onMapClick()---");
        // A tap while marking mode is already on does nothing here.
        if (!activity.markingMode) { // we are not waiting adding a new Marker
            // Closing an info window uses up the tap, so a second tap on the map is needed to
            // start marking.
            if (activity.lastTappedMarker != null) { // we’ve clicked on a marker
                activity.lastTappedMarker.hideInfoWindow(); // the marker is already shown with its InfoWindow - so hide it
                activity.lastTappedMarker = null;
            } else {
                // Marking mode is switched on even when aMap is null, in which case no marker is
                // created.
                activity.markingMode = true;
                activity.showMarkingMode(true);
                AMap aMap = activity.aMap;
                if (aMap != null) {
                    CameraPosition position = aMap.getCameraPosition();
                    // Keeps the current zoom while centering on the tap; as the camera moves,
                    // CameraChangeHandler keeps editingMarker at the camera target.
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(
                            point, position.zoom);
                    aMap.animateCamera(cameraUpdate);
                    // The new marker always starts with the first icon in markerIcons.
                    activity.editingMarker = activity.aMap.addMarker(
                            new MarkerOptions().position(point)
                                    .icon(BitmapDescriptorFactory
                                            .fromBitmap(activity.markerIcons[0])));
                }
            }
        }
    }
}
