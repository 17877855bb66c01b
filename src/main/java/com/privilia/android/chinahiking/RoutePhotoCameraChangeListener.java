/*
 * Keeps the route photo screen's compass in step with the map. Each camera change passes the
 * current bearing to the activity's rotateCompass; the finished-move callback does nothing.
 */
package com.privilia.android.chinahiking;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.CameraPosition;

class RoutePhotoCameraChangeListener implements AMap.OnCameraChangeListener {
	final RoutePhotoActivity3 activity;

	RoutePhotoCameraChangeListener(RoutePhotoActivity3 activity) {
		this.activity = activity;
	}

	public void onCameraChange(CameraPosition position) {
		// Called repeatedly while the map moves, so the compass turns along with the gesture.
		activity.rotateCompass(position.bearing);
	}

	public void onCameraChangeFinish(CameraPosition position) {
	}
}
