/*
 * Draws one driving route on an AMap map as a single polyline. The line runs from the start point
 * through the polyline points of each step in order and ends at the end point. Every step with
 * points also gets a marker at its first point, and start, end and pass-by markers are added as
 * well. Markers and the line go through RouteOverlay's addMarker and addPolyline, so removeFromMap
 * and setNodeIconVisibility cover them.
 */
package com.privilia.android.chinahiking.route;

import android.content.Context;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveStep;

import java.util.List;

public class DriveRouteOverlay extends RouteOverlay {
    /**
     * Built on the first draw and kept for later draws.
     */
    private BitmapDescriptor iconDescriptor = null;
    /**
     * Replaced by buildOptions on each draw, so every draw starts a new line.
     */
    private PolylineOptions polylineOptions;
    private DrivePath drivePath;
    private List<LatLonPoint> throughPoints;

    public DriveRouteOverlay(Context context, AMap map, DrivePath drivePath, LatLonPoint from, LatLonPoint to,
            List<LatLonPoint> throughPoints) {
        super(context);
        this.map = map;
        this.drivePath = drivePath;
        this.startPoint = CoordinateUtil.toLatLng(from);
        this.endPoint = CoordinateUtil.toLatLng(to);
        this.throughPoints = throughPoints;
    }

    private void addStepPolyline(DriveStep step) {
        this.polylineOptions.addAll(CoordinateUtil.toLatLngList(step.getPolyline()));
    }

    private void addStepMarker(DriveStep step, LatLng position) {
        // The title puts the step's action and road on two lines, and the snippet holds the
        // instruction. Visibility follows markersVisible, so new markers keep the last choice made
        // through setNodeIconVisibility, and the icon is centred on the point.
        MarkerOptions markerOptions = (new MarkerOptions()).position(position).title("方向:" + step.getAction() + "\n道路:" + step.getRoad()).snippet(step.getInstruction()).visible(this.markersVisible).anchor(0.5F, 0.5F);
        markerOptions.icon(this.iconDescriptor);
        this.addMarker(markerOptions);
    }

    private void buildOptions() {
        if (this.iconDescriptor == null) {
            this.iconDescriptor = this.getDriveIcon();
        }

        this.polylineOptions = new PolylineOptions();
        this.polylineOptions.color(this.getDriveColor()).width(this.getRouteWidth());
    }

    /**
     * Pass-by points get a marker each, shown like the step markers.
     */
    private void addThroughPointMarkers() {
        if (this.throughPoints == null) {
            return;
        }
        for (LatLonPoint point : this.throughPoints) {
            // These markers use the default icon instead of the drive icon, and go through
            // addMarker, so setNodeIconVisibility hides them along with the step markers.
            this.addMarker(new MarkerOptions().position(CoordinateUtil.toLatLng(point)).visible(this.markersVisible).title("途经点"));
        }
    }

    public void draw() {
        this.buildOptions();

        try {
            List<DriveStep> steps = this.drivePath.getSteps();
            this.polylineOptions.add(this.startPoint);

            for(int i = 0; i < steps.size(); ++i) {
                DriveStep step = steps.get(i);
                List<LatLonPoint> stepPoints = step.getPolyline();
                // A step without points adds neither a marker nor a segment, and the line joins
                // its neighbours directly.
                if (stepPoints == null || stepPoints.isEmpty()) {
                    continue;
                }
                LatLonPoint firstPoint = stepPoints.get(0);
                this.addStepMarker(step, CoordinateUtil.toLatLng(firstPoint));
                this.addStepPolyline(step);
            }

            this.polylineOptions.add(this.endPoint);
            this.addStartAndEndMarkers();
            this.addThroughPointMarkers();
            this.addPolyline(this.polylineOptions);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
