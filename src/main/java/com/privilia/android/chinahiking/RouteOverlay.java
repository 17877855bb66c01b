/*
 * Draws a route on an AMap map as a geodesic polyline and, optionally, as one marker per track
 * point showing direction, speed, altitude and position. Coordinates arrive as a comma-separated
 * lat,lng string through parseRoute, as a list through setPoints, or one Location at a time
 * through addLocation. drawLine must create the polyline before fitCamera or addLocation can push
 * points to it. Track points for markers come separately through setTrackPoints and are drawn by
 * addMarkers. Speed and distance text follow the unit-system and speed-mode fields.
 */
package com.privilia.android.chinahiking;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.location.Location;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class RouteOverlay {

    /**
     * Markers created by the last addMarkers call; clearMarkers removes them from the map and
     * starts a new list.
     */
    ArrayList<Marker> markers;

    private AMap map;
    private PolylineOptions polylineOptions;
    private Polyline polyline;

    /**
     * Vertices of the line. drawLine, clearLine and parseRoute replace the list, while setPoints
     * stores the caller's list reference as is.
     */
    private ArrayList<LatLng> points;

    /**
     * Used only for markers; null until setTrackPoints is called, and reset sets it back to null.
     */
    private ArrayList<TrackPoint> trackPoints;

    private int[] arrowIcons;
    private Resources resources;

    private String label;
    private float speedFactor;				// 用于转化速度单位
    private String speedMode;				// 2: 配速, 其他: 速度
    private String speedUnit;				// 速度单位
    /**
     * Starts as "1", so calling setMode with "1" first returns at once, and markers must then be
     * added through addMarkers directly.
     */
    private String markerMode;				// 1: 显示轨迹点标记, 0: 不显示

    /**
     * Read from MyApplication at construction; being public, callers may change it later, and
     * formatting afterwards follows the new value.
     */
    public String distanceSystem;			// 1: 公制, 2: 英制, 3: 海里制
    public boolean useImperialYards;		// 英制时短距离使用码

    private DecimalFormat integerFormat;	// 格式化十进制数
    private DecimalFormat oneDecimalFormat;
    private DecimalFormat twoDecimalFormat;
    private DecimalFormat fiveDecimalFormat;

    private BitmapDescriptor pointIcon;
    private BitmapDescriptor arrowIcon;

    public RouteOverlay(AMap map) {
        this.arrowIcons = new int[] {
                R.drawable.arrow_4_0, R.drawable.arrow_4_1, R.drawable.arrow_4_2, R.drawable.arrow_4_3, R.drawable.arrow_4_4, R.drawable.arrow_4_5, R.drawable.arrow_4_6, R.drawable.arrow_4_7,
                R.drawable.arrow_4_8, R.drawable.arrow_4_9, R.drawable.arrow_4_10, R.drawable.arrow_4_11, R.drawable.arrow_4_12, R.drawable.arrow_4_13, R.drawable.arrow_4_14, R.drawable.arrow_4_15,
                R.drawable.arrow_4_16, R.drawable.arrow_4_17, R.drawable.arrow_4_18, R.drawable.arrow_4_19, R.drawable.arrow_4_20, R.drawable.arrow_4_21, R.drawable.arrow_4_22, R.drawable.arrow_4_23,
                R.drawable.arrow_4_24, R.drawable.arrow_4_25, R.drawable.arrow_4_26, R.drawable.arrow_4_27, R.drawable.arrow_4_28, R.drawable.arrow_4_29, R.drawable.arrow_4_30, R.drawable.arrow_4_31,
                R.drawable.arrow_4_32, R.drawable.arrow_4_33, R.drawable.arrow_4_34, R.drawable.arrow_4_35
        };

        this.map = map;
        resources = MyApplication.getInstance().getResources();

        points = new ArrayList<LatLng>();
        polyline = null;
        trackPoints = null;

        label = "";
        speedFactor = 1.0f;
        speedMode = "1";
        speedUnit = "km/h";

        markerMode = "1";

        distanceSystem = MyApplication.distanceUnit;
        useImperialYards = MyApplication.yardsAndMiles;

        integerFormat = new DecimalFormat("##0");
        oneDecimalFormat = new DecimalFormat("##0.0");
        twoDecimalFormat = new DecimalFormat("##0.00");
        fiveDecimalFormat = new DecimalFormat("##0.00000");

        // Both icons are decoded once here and shared by every marker: the point icon for track
        // points with a negative bearing, the arrow icon for the rest.
        pointIcon = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(resources, R.drawable.red_point_10));
        arrowIcon = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(resources, R.drawable.arrow_up_16_2));
    }

    /**
     * Returns null for an empty list, otherwise the smallest bounds containing every point; a
     * single point gives bounds whose corners coincide.
     */
    public static final LatLngBounds boundsOf(ArrayList<LatLng> points) {
        LatLngBounds bounds = null;
        if (points.size() > 0) {
            LatLngBounds.Builder b = new LatLngBounds.Builder();
            for (int i = 0; i < points.size(); i++) {
                b.include(points.get(i));
            }
            bounds = b.build();
        }
        return bounds;
    }

    /**
     * Picks units by distanceSystem: "1" metric, "2" imperial, "3" nautical; any other value gives
     * an empty string. In metric, 850 gives "850m", 3456 gives "3.46km" and 12345 gives "12.3km".
     */
    protected String formatDistance(float meters) {
        String result = "";
        if ("1".equals(distanceSystem)) {
            // 公制
            if (meters < 1000) {
                result = this.integerFormat.format(meters) + "m";
            } else {
                String u = "km";
                String f = "";
                if (meters < 10000) {
                    f = this.twoDecimalFormat.format(meters / 1000);        // 小于10km，保留两位小数
                } else {
                    f = this.oneDecimalFormat.format(meters / 1000);        // 不小于10km，保留一位小数
                }
                result = f + u;
            }
        } else if ("2".equals(distanceSystem)) {
            // 英制
            if (useImperialYards) {
                // 使用码作为单位
                if (meters < 1609.34f) {
                    result = this.integerFormat.format(meters * 1.0936133f) + "yds";
                } else if (meters < 16093.4f) {
                    result = this.twoDecimalFormat.format(meters / 1000.0f * 0.621371f) + "mi";
                } else {
                    result = this.oneDecimalFormat.format(meters / 1000.0f * 0.621371f) + "mi";
                }
            } else {
                // Without yards even short distances are shown in miles, e.g. 500 m gives 0.5 ×
                // 0.621371 ≈ 0.311, shown as "0.31mi".
                if (meters < 16093.4f) {
                    result = this.twoDecimalFormat.format(meters / 1000.0f * 0.621371f) + "mi";
                } else {
                    result = this.oneDecimalFormat.format(meters / 1000.0f * 0.621371f) + "mi";
                }
            }
        } else if ("3".equals(distanceSystem)) {
            // 海里制
            if (meters < 18520f) {
                result = this.twoDecimalFormat.format(meters / 1000.0f * 0.5399568f) + "nm";
            } else {
                result = this.oneDecimalFormat.format(meters / 1000.0f * 0.5399568f) + "nm";
            }
        }

        return result;
    }

    /**
     * Removes the polyline and clears the points, the track points and the markers; the next
     * drawLine creates a fresh polyline.
     */
    public void reset() {
        this.clearLine();
        this.trackPoints = null;

        clearMarkers();
    }

    /**
     * Pushes the current points to the polyline. With at least two points, it animates the camera
     * over 600 ms to their bounds. The padding is a tenth of the shorter view side, e.g. 1080×1920
     * gives 108, and the height passed is reduced by the same amount. drawLine must run first,
     * because polyline is dereferenced whenever map is non-null.
     */
    public void fitCamera(AMap map, boolean animate, int viewWidth, int viewHeight) {
        if (map != null) {
            polyline.setPoints(points);
            int camreA = 0;
            if (points.size() >= 2) {
                LatLngBounds bounds = RouteOverlay.boundsOf(points);
                if (bounds != null) {
                    if (viewWidth < viewHeight) {
                        camreA = viewWidth / 10;
                    } else {
                        camreA = viewHeight / 10;   // padding
                    }
                    CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, viewWidth, viewHeight - camreA, camreA);
                    map.animateCamera(cu, 600, null);
                }
            }
        }
    }

    /**
     * If a polyline already exists, it is removed together with its points. Otherwise, points
     * already loaded through parseRoute or setPoints are kept for the new line. It then adds an
     * empty geodesic polyline in the given colour and width; points appear only when addLocation
     * or fitCamera pushes them.
     */
    public void drawLine(AMap map, int strokeColor, int strokeWidth) {
        if (polyline != null) {   // 重置
            polyline.remove();
            points = new ArrayList<LatLng>();
        }

        polylineOptions = new PolylineOptions().color(strokeColor).width(strokeWidth).geodesic(true);
        polyline = map.addPolyline(polylineOptions);
    }

    /**
     * Parses "lat,lng,lat,lng" pairs, e.g. "31.2,121.5,31.3,121.6" gives two points. An odd
     * trailing value is dropped by the integer division, an empty string gives no points, and a
     * non-numeric item throws NumberFormatException.
     */
    public void parseRoute(TrackDatabase db, String coordinates) {
        this.points = new ArrayList<LatLng>();

        String[] coordinateArray = coordinates.split(",");
        for (int i=0; i<coordinateArray.length / 2; i++) {
            double lat = Double.valueOf(coordinateArray[i * 2]);
            double lng = Double.valueOf(coordinateArray[i * 2 + 1]);
            this.points.add(new LatLng(lat, lng));
        }
    }

    /**
     * The fix is always stored; the on-map line is updated only once drawLine has created one.
     */
    public void addLocation(Location loc, boolean fit) {
        points.add(new LatLng(loc.getLatitude(), loc.getLongitude()));
        if (polyline == null) {
            return;
        }
        polyline.setPoints(points);
    }

    public void setUnit(String unit) {
        this.label = unit;
    }

    /**
     * Does nothing when the mode is unchanged. "0" removes the markers and "1" adds them from the
     * current track points; other values are ignored and leave markerMode as it was.
     */
    public void setMode(String markerMode, boolean showSpeed, boolean showTimestamp) {
        if (this.markerMode.equals(markerMode)) {
            return;
        }

        if ("0".equals(markerMode)) {
            // 清除箭头标记
            clearMarkers();
            this.markerMode = markerMode;
        } else if ("1".equals(markerMode)) {
            this.markerMode = markerMode;
            addMarkers(showSpeed, showTimestamp);
        }
    }

    /**
     * Returns without change if the map or the track points are null. It replaces the markers list
     * without removing markers already on the map, so clearMarkers must run first to avoid
     * duplicates.
     */
    public void addMarkers(boolean showSpeed, boolean showTimestamp) {
        if (this.map == null || this.trackPoints == null) {
            return ;
        }

        markers = new ArrayList<Marker>();

        for (int i=0; i<this.trackPoints.size(); i++) {
            TrackPoint point = this.trackPoints.get(i);
            float speed = point.getSpeed();
            float bearing = point.getBearing();

            Marker marker;
            // Negative bearings get the round point icon and a snippet without speed; all others
            // get the rotated arrow.
            if (bearing < 0.0f) {
                marker = map.addMarker(new MarkerOptions()
                        .position(point.getPosition())
                        .icon(this.pointIcon)
                        .anchor(0.5f, 0.5f)
                        .title(HikingUtils.formatTimestamp(point.getTime(), 19))
                        .snippet(this.formatDistance(point.getAltitude()) + HikingUtils.formatLatLng(this.fiveDecimalFormat, point.getPosition(), showTimestamp)));
            } else {
                marker = map.addMarker(new MarkerOptions()
                        .position(point.getPosition())
                        .icon(this.arrowIcon)
                        .rotateAngle(360f - (bearing % 360f))	// 计算箭头方向
                        .anchor(0.5f, 0.5f)
                        .title(HikingUtils.formatTimestamp(point.getTime(), 19))
                        .snippet(this.formatSpeed(speed) + "  " + this.formatDistance(point.getAltitude()) + HikingUtils.formatLatLng(this.fiveDecimalFormat, point.getPosition(), showTimestamp)));
            }

            this.markers.add(marker);
        }

    }

    public void setSpeedFormat(float factor, String mode, String units) {
        this.speedFactor = factor;
        this.speedMode = mode;
        this.speedUnit= units;
    }

    /**
     * speedMode "2" returns pace as 60 / speed; any other mode returns speed × speedFactor with
     * speedUnit. For example, speed 12 gives "5.0m/km" in metric and 60 / (12 × 0.621371) ≈ 8.05,
     * shown as "8.0m/mi", in imperial. Unknown distance systems fall back to km, and speedFactor
     * is not applied to pace.
     */
    public String formatSpeed(float speed) {
        if ("2".equals(speedMode)) {
            // 2: min/km
            if (speed < 0.0001f) {
                return "";
            }

            String distanceUnit = "km";
            float speedInMinPerKm = 60.0f / speed;
            if ("1".equals(distanceSystem)) {
                distanceUnit = "km";
                speedInMinPerKm = 60.0f / speed;
            } else if ("2".equals(distanceSystem)) {
                // 英制，单位:mile
                distanceUnit = "mi";
                speedInMinPerKm = 60.0f / (speed * 0.621371f);
            } else if ("3".equals(distanceSystem)) {
                // 海里制，单位:nm
                distanceUnit= "nm";
                speedInMinPerKm = 60.0f / (speed * 0.5399568f);
            }

            return this.oneDecimalFormat.format(speedInMinPerKm) + "m/" + distanceUnit;
        } else {
            // Speeds below 0.01 show "0.0" plus the unit without applying the factor.
            if (speed < 0.01f) {
                return "0.0" + speedUnit;
            } else {
                return this.oneDecimalFormat.format(speed * this.speedFactor) + speedUnit;
            }
        }
    }

    /**
     * In "1" mode it removes every listed marker, tolerates a null list and starts an empty one;
     * in "0" mode nothing is touched.
     */
    public void clearMarkers() {
        if ("0".equals(markerMode)) {
            // 未显示标记，无需清除
        } else if ("1".equals(markerMode)) {
            if (markers != null) {
                for (int i=0; i<markers.size(); i++) {
                    markers.get(i).remove();
                }
            }
            markers = new ArrayList<Marker>();
        }
    }

    public void setTrackPoints(ArrayList<TrackPoint> points) {
        trackPoints = points;
    }

    public void clearLine() {
        this.points = new ArrayList<LatLng>();
        if (polyline != null) {
            polyline.remove();
            polyline = null;
        }
    }

    public void setPoints(ArrayList<LatLng> points) {
        this.points = points;
    }

    /**
     * Returns -1 only when points is null, which only setPoints(null) can cause; an empty line
     * gives 0.
     */
    public int pointCount() {
        if (points != null) {
            return points.size();
        }

        return -1;
    }

    /**
     * Applies only to the existing polyline; the width is not kept for the next drawLine.
     */
    public void setLineWidth(int width) {
        if (polyline != null) {
            polyline.setWidth(width);
        }
    }

}
