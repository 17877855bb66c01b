/*
 * Keeps handles to everything a route overlay puts on an AMap map, so it can be removed or framed
 * as a group. A subclass sets map, startPoint and endPoint, adds markers through addMarker and
 * lines through addPolyline, and calls addStartAndEndMarkers. Markers added through addMarker are
 * the ones setNodeIconVisibility shows or hides, while the start and end markers are held apart.
 * The protected getters supply icons, colours and width, and a subclass may override them.
 */
package com.privilia.android.chinahiking.route;

import android.content.Context;
import android.graphics.Color;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the route search overlays: start and end markers, step markers and the route lines that
 * a subclass draws, removed together.
 */
public class RouteOverlay {
    protected Context context;
    protected AMap map;
    protected LatLng startPoint;
    protected LatLng endPoint;
    protected boolean markersVisible = true;
    private Marker startMarker;
    private Marker endMarker;
    private List<Marker> stepMarkers = new ArrayList<Marker>();
    private List<Polyline> polylines = new ArrayList<Polyline>();

    public RouteOverlay(Context context) {
        this.context = context;
    }

    /**
     * The lists are cleared after removal, so a later setNodeIconVisibility or zoomToSpan no
     * longer sees the removed objects.
     */
    public void removeFromMap() {
        if (this.startMarker != null) {
            this.startMarker.remove();
        }
        if (this.endMarker != null) {
            this.endMarker.remove();
        }
        for (Marker marker : this.stepMarkers) {
            marker.remove();
        }
        for (Polyline line : this.polylines) {
            line.remove();
        }
        this.stepMarkers.clear();
        this.polylines.clear();
    }

    /**
     * Needs map, startPoint and endPoint to be set first; the two markers are kept in fields, so
     * removeFromMap can remove them.
     */
    protected void addStartAndEndMarkers() {
        this.startMarker = this.map.addMarker(new MarkerOptions().position(this.startPoint)
                .icon(BitmapDescriptorFactory.defaultMarker(120f)).title("起点"));
        this.endMarker = this.map.addMarker(new MarkerOptions().position(this.endPoint)
                .icon(BitmapDescriptorFactory.defaultMarker(0f)).title("终点"));
    }

    /**
     * Fits the camera to the start and end points and every drawn line, with 50 px padding.
     */
    public void zoomToSpan() {
        // Returns quietly when there is no start or no map. Before any line is added, the bounds
        // hold only the start and end points.
        if (this.startPoint == null || this.map == null) {
            return;
        }
        LatLngBounds.Builder b = new LatLngBounds.Builder();
        b.include(this.startPoint);
        b.include(this.endPoint);
        for (Polyline line : this.polylines) {
            for (LatLng point : line.getPoints()) {
                b.include(point);
            }
        }
        this.map.animateCamera(CameraUpdateFactory.newLatLngBounds(b.build(), 50));
    }

    /**
     * Shows or hides the step markers; the start and end markers stay.
     */
    public void setNodeIconVisibility(boolean visible) {
        this.markersVisible = visible;
        for (Marker marker : this.stepMarkers) {
            marker.setVisible(visible);
        }
    }

    /**
     * Null options, and a null result from the map, are ignored, so stepMarkers holds only markers
     * that really exist.
     */
    protected void addMarker(MarkerOptions options) {
        if (options == null) {
            return;
        }
        Marker marker = this.map.addMarker(options);
        if (marker != null) {
            this.stepMarkers.add(marker);
        }
    }

    protected void addPolyline(PolylineOptions options) {
        if (options == null) {
            return;
        }
        Polyline line = this.map.addPolyline(options);
        if (line != null) {
            this.polylines.add(line);
        }
    }

    protected BitmapDescriptor getWalkIcon() {
        return BitmapDescriptorFactory.defaultMarker(240f);
    }

    protected BitmapDescriptor getDriveIcon() {
        return BitmapDescriptorFactory.defaultMarker(30f);
    }

    /**
     * Used as the polyline width by the drive overlay.
     */
    protected float getRouteWidth() {
        return 18f;
    }

    protected int getWalkColor() {
        return Color.parseColor("#6db74d");
    }

    protected int getRideColor() {
        return Color.parseColor("#537edc");
    }

    /**
     * Drive and ride return the same colour value.
     */
    protected int getDriveColor() {
        return Color.parseColor("#537edc");
    }
}
