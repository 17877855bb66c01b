/*
 * Draws one cycling route on an AMap map as a single polyline plus one marker per step. draw
 * builds fresh polyline options, then chains the start point, each step's points and the end point
 * into one line. It adds step markers with a shared ride icon, then the start and end markers, and
 * the polyline last.
 */
package com.privilia.android.chinahiking.route;

import android.content.Context;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.RidePath;
import com.amap.api.services.route.RideStep;
import com.privilia.android.chinahiking.R;
import com.privilia.android.chinahiking.util.LatLngConverter;

import java.util.List;

public class RideRouteOverlay extends RouteOverlay {
    /**
     * Loaded on the first draw and reused for every step marker in later draws.
     */
    private BitmapDescriptor iconDescriptor = null;
    private PolylineOptions polylineOptions;
    private RidePath ridePath;

    public RideRouteOverlay(Context context, AMap map, RidePath ridePath, LatLonPoint from, LatLonPoint to) {
        super(context);
        this.map = map;
        this.ridePath = ridePath;
        this.startPoint = LatLngConverter.toLatLng(from);
        this.endPoint = LatLngConverter.toLatLng(to);
    }

    private void addStepPolyline(RideStep step) {
        this.polylineOptions.addAll(LatLngConverter.toLatLngList(step.getPolyline()));
    }

    private void addStepMarker(RideStep step, LatLng position) {
        // The title puts the step's action and road on two lines, the instruction becomes the
        // snippet, and the centred anchor places the icon's middle on the point.
        MarkerOptions markerOptions = (new MarkerOptions()).position(position).title("方向:" + step.getAction() + "\n道路:" + step.getRoad()).snippet(step.getInstruction()).visible(this.markersVisible).anchor(0.5F, 0.5F);
        markerOptions.icon(this.iconDescriptor);
        this.addMarker(markerOptions);
    }

    private void buildOptions() {
        if (this.iconDescriptor == null) {
            this.iconDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.amap_ride);
        }

        // A new options object on each draw stops a second draw from appending to the previous
        // line's points.
        this.polylineOptions = null;
        this.polylineOptions = new PolylineOptions();
        this.polylineOptions.color(this.getRideColor()).width(this.getRouteWidth());
    }

    private void addPolylineToMap() {
        this.addPolyline(this.polylineOptions);
    }

    public void draw() {
        this.buildOptions();

        try {
            List<RideStep> steps = this.ridePath.getSteps();
            // Adding the start point first and the end point last makes the line run from origin
            // to destination even where the steps' own points begin or end elsewhere.
            this.polylineOptions.add(this.startPoint);

            for(int i = 0; i < steps.size(); ++i) {
                RideStep step = steps.get(i);
                // Each step marker sits on the first point of that step; a step with an empty
                // polyline is skipped.
                if (step.getPolyline() == null || step.getPolyline().isEmpty()) {
                    continue;
                }
                LatLonPoint firstPoint = (LatLonPoint) step.getPolyline().get(0);
                this.addStepMarker(step, LatLngConverter.toLatLng(firstPoint));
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
