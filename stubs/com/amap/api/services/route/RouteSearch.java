// Stand-in for the AMap SDK's RouteSearch: lays a path straight through from, the pass-by points and to (one step per leg), with the distance from those points and the duration from one speed per mode; the listener is called on the main thread (1000 success, 1901 missing start or end point).
package com.amap.api.services.route;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RouteSearch {
    private static final float DRIVE_SPEED = 12.5f; // m/s, 45 km/h
    private static final float RIDE_SPEED = 4f;     // m/s, 14.4 km/h
    private static final float WALK_SPEED = 1.25f;  // m/s, 4.5 km/h

    public interface OnRouteSearchListener {
        void onBusRouteSearched(BusRouteResult result, int errorCode);

        void onDriveRouteSearched(DriveRouteResult result, int errorCode);

        void onWalkRouteSearched(WalkRouteResult result, int errorCode);

        void onRideRouteSearched(RideRouteResult result, int errorCode);
    }

    public static class FromAndTo {
        final LatLonPoint from;
        final LatLonPoint to;

        public FromAndTo(LatLonPoint from, LatLonPoint to) {
            this.from = from;
            this.to = to;
        }
    }

    public static class DriveRouteQuery {
        final FromAndTo fromAndTo;
        final List<LatLonPoint> passedByPoints;

        /**
         * The drive mode, avoid polygons and avoid road are taken but ignored, whereas AMap's
         * route service plans around them.
         */
        public DriveRouteQuery(FromAndTo fromAndTo, int mode, List<LatLonPoint> passedByPoints,
                               List<List<LatLonPoint>> avoidPolygons, String avoidRoad) {
            this.fromAndTo = fromAndTo;
            this.passedByPoints = passedByPoints;
        }
    }

    public static class RideRouteQuery {
        final FromAndTo fromAndTo;

        public RideRouteQuery(FromAndTo fromAndTo) {
            this.fromAndTo = fromAndTo;
        }
    }

    public static class WalkRouteQuery {
        final FromAndTo fromAndTo;

        public WalkRouteQuery(FromAndTo fromAndTo) {
            this.fromAndTo = fromAndTo;
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnRouteSearchListener listener;

    public RouteSearch(Context context) {
    }

    public void setRouteSearchListener(OnRouteSearchListener listener) {
        this.listener = listener;
    }

    public void calculateDriveRouteAsyn(DriveRouteQuery query) {
        FromAndTo ft = query.fromAndTo;
        DriveRouteResult result = null;
        if (complete(ft)) {
            List<LatLonPoint> points = through(ft, query.passedByPoints);
            List<DriveStep> steps = new ArrayList<>();
            for (int i = 1; i < points.size(); i++) {
                List<LatLonPoint> leg = Arrays.asList(points.get(i - 1), points.get(i));
                steps.add(new DriveStep(leg, "直行", "", instruction(leg)));
            }
            float distance = distance(points);
            // Only one path is ever returned, where AMap can offer several; for example, 2000 m of
            // straight legs gives a drive duration of round(2000 / 12.5) = 160 s.
            result = new DriveRouteResult(ft.from, ft.to, Arrays.asList(
                    new DrivePath(distance, Math.round(distance / DRIVE_SPEED), steps)));
        }
        final DriveRouteResult r = result;
        final int code = r != null ? 1000 : 1901;
        mainHandler.post(() -> {
            if (listener != null) listener.onDriveRouteSearched(r, code);
        });
    }

    public void calculateRideRouteAsyn(RideRouteQuery query) {
        FromAndTo ft = query.fromAndTo;
        RideRouteResult result = null;
        if (complete(ft)) {
            // Ride and walk queries carry no pass-by points here, so their path is the single
            // straight leg from start to end.
            List<LatLonPoint> points = through(ft, null);
            List<RideStep> steps = new ArrayList<>();
            for (int i = 1; i < points.size(); i++) {
                List<LatLonPoint> leg = Arrays.asList(points.get(i - 1), points.get(i));
                steps.add(new RideStep(leg, "直行", "", instruction(leg)));
            }
            float distance = distance(points);
            result = new RideRouteResult(ft.from, ft.to, Arrays.asList(
                    new RidePath(distance, Math.round(distance / RIDE_SPEED), steps)));
        }
        final RideRouteResult r = result;
        final int code = r != null ? 1000 : 1901;
        mainHandler.post(() -> {
            if (listener != null) listener.onRideRouteSearched(r, code);
        });
    }

    public void calculateWalkRouteAsyn(WalkRouteQuery query) {
        FromAndTo ft = query.fromAndTo;
        WalkRouteResult result = null;
        if (complete(ft)) {
            List<LatLonPoint> points = through(ft, null);
            List<WalkStep> steps = new ArrayList<>();
            for (int i = 1; i < points.size(); i++) {
                List<LatLonPoint> leg = Arrays.asList(points.get(i - 1), points.get(i));
                steps.add(new WalkStep(leg, "直行", "", instruction(leg)));
            }
            float distance = distance(points);
            result = new WalkRouteResult(ft.from, ft.to, Arrays.asList(
                    new WalkPath(distance, Math.round(distance / WALK_SPEED), steps)));
        }
        final WalkRouteResult r = result;
        final int code = r != null ? 1000 : 1901;
        mainHandler.post(() -> {
            if (listener != null) listener.onWalkRouteSearched(r, code);
        });
    }

    private static boolean complete(FromAndTo ft) {
        return ft != null && ft.from != null && ft.to != null;
    }

    private static List<LatLonPoint> through(FromAndTo ft, List<LatLonPoint> passedBy) {
        List<LatLonPoint> points = new ArrayList<>();
        points.add(ft.from);
        if (passedBy != null) {
            points.addAll(passedBy);
        }
        points.add(ft.to);
        return points;
    }

    private static float distance(List<LatLonPoint> points) {
        float total = 0;
        float[] result = new float[1];
        for (int i = 1; i < points.size(); i++) {
            LatLonPoint a = points.get(i - 1), b = points.get(i);
            Location.distanceBetween(a.getLatitude(), a.getLongitude(), b.getLatitude(), b.getLongitude(), result);
            total += result[0];
        }
        return total;
    }

    /**
     * Each step reads "go straight" plus the leg length in whole metres (350.4 m gives 直行350米)
     * instead of AMap's turn-by-turn text, and its road name stays empty.
     */
    private static String instruction(List<LatLonPoint> leg) {
        return "直行" + Math.round(distance(leg)) + "米";
    }
}
