/*
 * Keeps the recording map's overlays in step with camera moves: in marking mode the marker being
 * placed follows the camera target, and with bearing alignment on, the compass turns to the camera
 * bearing.
 */
package com.privilia.android.chinahiking.record;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.CameraPosition;

/**
 * Camera move
 */
class CameraChangeHandler implements AMap.OnCameraChangeListener {
    final MainActivity4 activity;

    CameraChangeHandler(MainActivity4 activity) {
        this.activity = activity;
    }

    @Override
    public void onCameraChange(CameraPosition position) {
        // The two checks are independent, so one camera event can move the marker and rotate the
        // compass.
        if (activity.markingMode) {
            if (activity.editingMarker != null) {
                activity.editingMarker.setPosition(position.target);
            }
        }
        if (activity.alignBearing) {
            activity.rotateCompass(position.bearing);
        }
    }

    /**
     * Everything is done while the camera is moving; nothing is left to do when it stops.
     */
    @Override
    public void onCameraChangeFinish(CameraPosition position) {
    }
}
