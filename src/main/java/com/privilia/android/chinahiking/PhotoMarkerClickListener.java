/*
 * Records the tapped marker on the activity as photoMarker and opens its info window.
 * RouteMapClickListener closes that window and clears the field.
 */
package com.privilia.android.chinahiking;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.Marker;

class PhotoMarkerClickListener implements AMap.OnMarkerClickListener {
	final RoutePhotoActivity3 activity;

	PhotoMarkerClickListener(RoutePhotoActivity3 activity) {
		this.activity = activity;
	}

	public boolean onMarkerClick(Marker marker) {
		activity.photoMarker = marker;
		activity.photoMarker.showInfoWindow();
		// Returning true consumes the tap, so the map does not also run its default marker-click
		// behavior.
		return true;
	}
}
