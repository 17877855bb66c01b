/*
 * Receives taps on info windows of the route photo map's markers, holding a reference to the
 * activity.
 */
package com.privilia.android.chinahiking;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.Marker;

class RoutePhotoInfoWindowClickListener implements AMap.OnInfoWindowClickListener {
	final RoutePhotoActivity3 activity;

	RoutePhotoInfoWindowClickListener(RoutePhotoActivity3 activity) {
		this.activity = activity;
	}

	public void onInfoWindowClick(Marker marker) {
		if ((marker.getSnippet() != null) && ("".equals(marker.getSnippet()))) {
		}
	}
}
