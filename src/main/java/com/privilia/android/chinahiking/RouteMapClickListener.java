/*
 * A tap on the map closes the info window that PhotoMarkerClickListener opened, and forgets that
 * marker.
 */
package com.privilia.android.chinahiking;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.LatLng;

class RouteMapClickListener implements AMap.OnMapClickListener {
	final RoutePhotoActivity3 activity;

	RouteMapClickListener(RoutePhotoActivity3 activity) {
		this.activity = activity;
	}

	public void onMapClick(LatLng point) {
		// When no marker is open, the tap does nothing. Clearing the field lets the next marker
		// tap start cleanly.
		if (activity.photoMarker != null) {
			activity.photoMarker.hideInfoWindow();
			activity.photoMarker = null;
		}
	}
}
