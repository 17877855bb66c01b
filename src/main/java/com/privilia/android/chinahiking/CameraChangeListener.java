/*
 * Keeps RoutePhotoActivity2's compass in step with the map by passing the camera bearing on every
 * camera change; nothing happens when a change finishes.
 */
package com.privilia.android.chinahiking;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.CameraPosition;

class CameraChangeListener implements AMap.OnCameraChangeListener {

    final RoutePhotoActivity2 activity;

    CameraChangeListener(RoutePhotoActivity2 activity) {
        this.activity = activity;
    }

    @Override
    public void onCameraChange(CameraPosition position) {
        this.activity.rotateCompass(position.bearing);
    }

    @Override
    public void onCameraChangeFinish(CameraPosition position) {
    }
}
