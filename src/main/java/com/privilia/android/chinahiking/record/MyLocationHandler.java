/*
 * Handles each location fix on the recording screen. It updates the time, coordinate, speed and
 * altitude views, and while a route is being recorded it extends the route overlay, the chart and
 * the navigation line. It also centers the map on the first accepted fixes unless a route is being
 * followed.
 */
package com.privilia.android.chinahiking.record;

import android.graphics.Color;
import android.location.Location;
import android.text.format.DateUtils;
import android.util.Log;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.LatLng;
import com.privilia.android.chinahiking.HikingUtils;
import com.privilia.android.chinahiking.RouteOverlay;

class MyLocationHandler implements AMap.OnMyLocationChangeListener {
    final MainActivity4 activity;

    MyLocationHandler(MainActivity4 activity) {
        this.activity = activity;
    }

    /**
     * Handles the location change event: updates the GPS info views, extends the
     * recorded route and the navigation line while recording, and centers the map
     * on the first fixes.
     */
    @Override
    public void onMyLocationChange(Location location) {
        if (location == null)
            return;

        // Distance and max speed are reloaded from preferences on every callback, even for a fix
        // that is then skipped as a duplicate.
        activity.routeDistance = HikingUtils.getPrefFloat(activity.context, "ROUTE_DISTANCE", 0F);
        activity.maxSpeed = HikingUtils.getPrefFloat(activity.context, "MAX_SPEED", 0F);

        // A fix with the same timestamp as the last one is skipped, so no point is recorded twice.
        if (activity.lastLocation != null && activity.lastLocation.getTime() == location.getTime())
            return;

        activity.lastLocation = location;
        activity.lastLocationTime = location.getTime();
        activity.currentLat = location.getLatitude();
        activity.currentLng = location.getLongitude();
        // Converts m/s to km/h, e.g. 2.5 m/s becomes 9.0.
        activity.lastSpeed = location.getSpeed() * 3.6F;
        activity.lastBearing = location.getBearing();
        activity.lastAltitude = (float) location.getAltitude();

        int flags = DateUtils.FORMAT_SHOW_DATE;
        flags |= DateUtils.FORMAT_SHOW_TIME;
        flags |= DateUtils.FORMAT_SHOW_WEEKDAY;
        activity.gpsTimeText.setText(HikingUtils.formatTimestampRelative(activity.lastLocationTime,
                flags, true, activity.yesterdayLabel));
        activity.latitudeText.setText(activity.coordFormat.format(activity.currentLat));
        activity.longitudeText.setText(activity.coordFormat.format(activity.currentLng));
        activity.longitude2Text
                .setText(activity.coordFormat.format(activity.currentLng));
        if (location.hasSpeed()) {
            activity.gpsSpeedText.setText(activity.formatSpeed(activity.lastSpeed));
            // Turns red when the speed reaches or passes the threshold, equality included.
            activity.gpsSpeedText.setTextColor((activity.lastSpeed >= activity.maxSpeedThreshold)
                    ? Color.RED : Color.BLACK);
            activity.speedText2.setText(activity.formatSpeed(activity.lastSpeed) + " "
                    + activity.speedUnitLabel);
        } else {
            activity.gpsSpeedText.setText("-");
            activity.speedText2.setText("-");
        }
        if (location.hasAltitude()) {
            // Calibration is added before the factor is applied and the result is truncated, e.g.
            // 100.7 m with calibration 0 and factor 1 shows "~100".
            activity.altitudeText.setText("~" + (int) ((activity.lastAltitude + activity.altitudeCalibration) * activity.altitudeFactor));
        } else {
            activity.altitudeText.setText("-");
        }

        // Recording means a route has begun and is not paused; only then are the route, chart and
        // navigation line extended.
        if (activity.routeBeginTime > 0 && activity.pauseFromTime == 0) { // recording a route
            // When the overlay is missing it is rebuilt with the current settings, but the fix
            // that triggered the rebuild is not added to it.
            if (activity.routeOverlay == null) {
                Log.e("ChinaHiking", "Main4.onReceive() curentRoute==null!?");
                activity.logEvent("Main4_NullCurrentRoute");
                activity.routeOverlay = new RouteOverlay(activity.aMap);
                activity.routeOverlay.setSpeedFormat(activity.distanceFactor, activity.speedUnitPref,
                        activity.speedUnitLabel);
                activity.routeOverlay.setLineWidth(activity.routeLineWidth + 2);
            } else {
                activity.routeOverlay.addLocation(location, activity.satelliteMode);
            }
            if (activity.chartHelper != null) {
                activity.chartHelper.addPoint(location);
            }

            if (activity.navPolyline != null) {
                // Draws from the current position to lastLatLng.
                activity.drawNavigationLine(new LatLng(activity.currentLat, activity.currentLng), activity.lastLatLng);
            }
        }
        // markerCount is evaluated first, so it goes up on every accepted fix; only the fixes seen
        // at counts 0 and 1 can center the map at zoom 15, and not while a route is being
        // followed.
        if ((activity.markerCount++ < 2) && (!activity.followingRoute)) { // if re-centering the first time
            Log.d("ChinaHiking", "Main4: location centered:" + activity.currentLat
                    + "," + activity.currentLng);
            activity.centerOnCurrentPosition(15);
        }
    }

}
