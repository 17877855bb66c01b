/*
 * Draws one walking route on an AMap map as a single polyline plus one marker per step. draw first
 * resets the polyline options, then links the start point, each step's points and the end point
 * into one line. Step markers share the walk icon, and the start and end markers go on before the
 * polyline is added last.
 */
package com.privilia.android.chinahiking.route;

import android.content.Context;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.WalkPath;
import com.amap.api.services.route.WalkStep;

import java.util.List;

public class WalkRouteOverlay extends RouteOverlay {
    /**
     * Fetched from getWalkIcon on the first draw and kept for every later draw.
     */
    private BitmapDescriptor iconDescriptor = null;
    private PolylineOptions polylineOptions;
    private WalkPath walkPath;

    public WalkRouteOverlay(Context context, AMap map, WalkPath walkPath, LatLonPoint from, LatLonPoint to) {
        super(context);
        this.map = map;
        this.walkPath = walkPath;
        this.startPoint = CoordinateUtil.toLatLng(from);
        this.endPoint = CoordinateUtil.toLatLng(to);
    }

    private void addStepPolyline(WalkStep step) {
        this.polylineOptions.addAll(CoordinateUtil.toLatLngList(step.getPolyline()));
    }

    private void addStepMarker(WalkStep step, LatLng position) {
        // The action and road form a two-line title, the instruction is the snippet, and anchor
        // 0.5, 0.5 centres the icon on the step's first point.
        MarkerOptions markerOptions = (new MarkerOptions()).position(position).title("方向:" + step.getAction() + "\n道路:" + step.getRoad()).snippet(step.getInstruction()).visible(this.markersVisible).anchor(0.5F, 0.5F);
        markerOptions.icon(this.iconDescriptor);
        this.addMarker(markerOptions);
    }

    private void buildOptions() {
        if (this.iconDescriptor == null) {
            this.iconDescriptor = this.getWalkIcon();
        }

        // Rebuilding the options on each draw keeps a repeated draw from extending the old line
        // with duplicate points.
        this.polylineOptions = null;
        this.polylineOptions = new PolylineOptions();
        this.polylineOptions.color(this.getWalkColor()).width(this.getRouteWidth());
    }

    private void addPolylineToMap() {
        this.addPolyline(this.polylineOptions);
    }

    public void draw() {
        this.buildOptions();

        try {
            List<WalkStep> steps = this.walkPath.getSteps();
            // The origin is added before any step points and the destination after them, so the
            // drawn line always reaches both endpoints.
            this.polylineOptions.add(this.startPoint);

            for(int i = 0; i < steps.size(); ++i) {
                WalkStep step = steps.get(i);
                // Each step marker sits on the first point of that step; an empty step polyline
                // is skipped.
                if (step.getPolyline() == null || step.getPolyline().isEmpty()) {
                    continue;
                }
                LatLonPoint firstPoint = (LatLonPoint) step.getPolyline().get(0);
                this.addStepMarker(step, CoordinateUtil.toLatLng(firstPoint));
                this.addStepPolyline(step);
            }

            this.polylineOptions.add(this.endPoint);
            this.addStartAndEndMarkers();
            this.addPolylineToMap();
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }
}
