// Stand-in for the AMap SDK's AMap: keeps the markers, polylines, camera, map type, traffic flag, my-location settings and UiSettings that the app sets, calls the listeners it registers, and hands my-location on to Android's LocationManager (GPS provider, main looper). Screen points map linearly from the camera target.
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class AMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    private static final float MIN_ZOOM = 3f;
    private static final float MAX_ZOOM = 20f;
    private static final int TOUCH_RADIUS_DP = 24;

    public interface OnMapLoadedListener {
        void onMapLoaded();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnPolylineClickListener {
        void onPolylineClick(Polyline polyline);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final MapView mapView;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(39.90923, 116.397428), 10f, 0f, 0f);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean trafficEnabled;
    private MyLocationStyle myLocationStyle = new MyLocationStyle();
    private LocationListener myLocationListener;
    private boolean located;
    private boolean loaded;

    private OnMapLoadedListener mapLoadedListener;
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnPolylineClickListener polylineClickListener;
    private OnCameraChangeListener cameraChangeListener;
    private OnMyLocationChangeListener myLocationChangeListener;
    private InfoWindowAdapter infoWindowAdapter;

    private Marker infoWindowMarker;
    private View infoWindow;

    AMap(MapView mapView) {
        this.mapView = mapView;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(this, options);
        polylines.add(polyline);
        return polyline;
    }

    public int getMapType() {
        return mapType;
    }

    /**
     * Map type and traffic are only stored: the blank view draws no tiles, so neither changes what
     * is shown, as it would in the SDK.
     */
    public void setMapType(int mapType) {
        this.mapType = mapType;
    }

    public void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        setCamera(apply(update));
    }

    /**
     * Unlike the SDK, which moves the camera smoothly over time, both animateCamera forms jump at
     * once, and onCameraChange and onCameraChangeFinish fire back to back on the calling thread.
     */
    public void animateCamera(CameraUpdate update) {
        setCamera(apply(update));
    }

    /**
     * The duration is ignored and onFinish runs before this method returns; onCancel is never
     * called, because there is no animation to interrupt.
     */
    public void animateCamera(CameraUpdate update, long durationMs, CancelableCallback callback) {
        setCamera(apply(update));
        if (callback != null) {
            callback.onFinish();
        }
    }

    public void setMyLocationStyle(MyLocationStyle style) {
        myLocationStyle = style;
        if (myLocationListener != null) {
            requestMyLocationUpdates();
        }
    }

    /**
     * The position comes from Android's GPS provider alone, not from the SDK's own locating;
     * without location permission only a warning is logged and no position arrives.
     */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled && myLocationListener == null) {
            myLocationListener = this::onMyLocation;
            requestMyLocationUpdates();
        } else if (!enabled && myLocationListener != null) {
            locationManager().removeUpdates(myLocationListener);
            myLocationListener = null;
        }
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnMapLoadedListener(OnMapLoadedListener listener) {
        mapLoadedListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnPolylineClickListener(OnPolylineClickListener listener) {
        polylineClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationChangeListener = listener;
    }

    // ---- stand-in plumbing for Marker and Polyline (not AMap SDK API) ----

    public void removeMarker(Marker marker) {
        hideInfoWindow(marker);
        markers.remove(marker);
    }

    public void removePolyline(Polyline polyline) {
        polylines.remove(polyline);
    }

    /** Shows one info window at a time, from the InfoWindowAdapter or else title and snippet; a click on it is an info window click. */
    public void showInfoWindow(Marker marker) {
        if (infoWindowMarker != null) {
            hideInfoWindow(infoWindowMarker);
        }
        View view = null;
        if (infoWindowAdapter != null) {
            view = infoWindowAdapter.getInfoWindow(marker);
            if (view == null) {
                view = infoWindowAdapter.getInfoContents(marker);
            }
        } else if (marker.getTitle() != null || marker.getSnippet() != null) {
            TextView text = new TextView(mapView.getContext());
            text.setBackgroundColor(Color.WHITE);
            text.setText(marker.getTitle() == null ? marker.getSnippet()
                    : marker.getSnippet() == null ? marker.getTitle() : marker.getTitle() + "\n" + marker.getSnippet());
            view = text;
        }
        if (view == null) {
            return;
        }
        view.setOnClickListener(v -> {
            if (infoWindowClickListener != null) {
                infoWindowClickListener.onInfoWindowClick(marker);
            }
        });
        // The window's top-left corner sits at the marker's point, clamped to the view's edge,
        // whereas the SDK draws the window above the marker's icon.
        PointF point = toScreen(marker.getPosition());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT);
        params.leftMargin = Math.max(0, (int) point.x);
        params.topMargin = Math.max(0, (int) point.y);
        mapView.addView(view, params);
        infoWindowMarker = marker;
        infoWindow = view;
    }

    public void hideInfoWindow(Marker marker) {
        if (infoWindowMarker == marker) {
            mapView.removeView(infoWindow);
            infoWindowMarker = null;
            infoWindow = null;
        }
    }

    // ---- called by MapView ----

    void loaded() {
        if (!loaded) {
            loaded = true;
            if (mapLoadedListener != null) {
                mapLoadedListener.onMapLoaded();
            }
        }
    }

    /** A tap: the nearest visible marker within reach, else a polyline within reach, else the map. */
    void click(float x, float y) {
        // A hit is judged by the distance from the marker's point, within 24 dp scaled by density,
        // not by the icon's drawn bounds as in the SDK; at density 2, for example, a tap up to 48
        // px away counts.
        float reach = TOUCH_RADIUS_DP * density();
        Marker hit = null;
        double best = reach;
        for (Marker marker : markers) {
            if (!marker.isVisible() || marker.getPosition() == null) continue;
            PointF p = toScreen(marker.getPosition());
            double d = Math.hypot(p.x - x, p.y - y);
            if (d <= best) {
                best = d;
                hit = marker;
            }
        }
        if (hit != null) {
            if (markerClickListener == null || !markerClickListener.onMarkerClick(hit)) {
                hit.showInfoWindow();
            }
            return;
        }
        if (polylineClickListener != null) {
            for (Polyline polyline : polylines) {
                List<LatLng> points = polyline.getPoints();
                double limit = Math.max(reach, polyline.getWidth() / 2);
                for (int i = 1; i < points.size(); i++) {
                    if (segmentDistance(x, y, toScreen(points.get(i - 1)), toScreen(points.get(i))) <= limit) {
                        polylineClickListener.onPolylineClick(polyline);
                        return;
                    }
                }
            }
        }
        if (mapClickListener != null) {
            mapClickListener.onMapClick(fromScreen(x, y));
        }
    }

    /** A drag by (dx, dy) pixels moves the camera target the other way. */
    void scrollBy(float dx, float dy) {
        double degrees = degreesPerPixel(cameraPosition.zoom);
        LatLng t = cameraPosition.target;
        cameraPosition = new CameraPosition(new LatLng(t.latitude - dy * degrees, t.longitude + dx * degrees),
                cameraPosition.zoom, cameraPosition.tilt, cameraPosition.bearing);
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(cameraPosition);
        }
    }

    void cameraChangeFinished() {
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChangeFinish(cameraPosition);
        }
    }

    // ---- internals ----

    private void setCamera(CameraPosition position) {
        cameraPosition = position;
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(position);
            cameraChangeListener.onCameraChangeFinish(position);
        }
    }

    private CameraPosition apply(CameraUpdate update) {
        CameraPosition now = cameraPosition;
        if (update.position != null) {
            return update.position;
        }
        if (update.bounds != null) {
            return fit(update.bounds, update.width < 0 ? width() : update.width,
                    update.height < 0 ? height() : update.height, update.padding);
        }
        return new CameraPosition(update.target != null ? update.target : now.target,
                Float.isNaN(update.zoom) ? now.zoom : update.zoom, now.tilt, now.bearing);
    }

    /**
     * The zoom is the one whose linear scale fits the wider of the two spans, clamped to 3..20; a
     * box around a single point has zero spans and gives zoom 20.
     */
    private CameraPosition fit(LatLngBounds bounds, int width, int height, int padding) {
        double spanLat = bounds.northeast.latitude - bounds.southwest.latitude;
        double spanLng = bounds.northeast.longitude - bounds.southwest.longitude;
        double needed = Math.max(spanLng / Math.max(1, width - 2 * padding), spanLat / Math.max(1, height - 2 * padding));
        float zoom = needed <= 0 ? MAX_ZOOM
                : (float) (Math.log(360.0 / (256 * density() * needed)) / Math.log(2));
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        LatLng center = new LatLng((bounds.northeast.latitude + bounds.southwest.latitude) / 2,
                (bounds.northeast.longitude + bounds.southwest.longitude) / 2);
        return new CameraPosition(center, zoom, cameraPosition.tilt, cameraPosition.bearing);
    }

    private void onMyLocation(Location location) {
        if (myLocationChangeListener != null) {
            myLocationChangeListener.onMyLocationChange(location);
        }
        // Types as in the SDK: 1 locate once, 2 follow, 3 follow and rotate the map, 4 follow (default),
        // 7 rotate the map without following; 0, 5 and 6 leave the camera alone.
        int type = myLocationStyle.getMyLocationType();
        boolean center = type == 2 || type == 3 || type == 4 || (type == 1 && !located);
        boolean rotate = type == 3 || type == 7;
        located = true;
        if (center || rotate) {
            setCamera(new CameraPosition(
                    center ? new LatLng(location.getLatitude(), location.getLongitude()) : cameraPosition.target,
                    cameraPosition.zoom, cameraPosition.tilt, rotate ? location.getBearing() : cameraPosition.bearing));
        }
    }

    private void requestMyLocationUpdates() {
        try {
            locationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    myLocationStyle.getInterval(), 0f, myLocationListener, Looper.getMainLooper());
        } catch (SecurityException e) {
            Log.w("AMap", "no location permission", e);
        }
    }

    private LocationManager locationManager() {
        return (LocationManager) mapView.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    private float density() {
        return mapView.getResources().getDisplayMetrics().density;
    }

    private int width() {
        return mapView.getWidth() > 0 ? mapView.getWidth() : mapView.getResources().getDisplayMetrics().widthPixels;
    }

    private int height() {
        return mapView.getHeight() > 0 ? mapView.getHeight() : mapView.getResources().getDisplayMetrics().heightPixels;
    }

    private double degreesPerPixel(float zoom) {
        return 360.0 / (256 * density() * Math.pow(2, zoom));
    }

    /**
     * This is a flat linear projection: one pixel is 360/(256·density·2^zoom) degrees on both axes
     * (about 0.00137 at zoom 10, density 1). It differs from the SDK's Mercator tiles, so shapes
     * stretch away from the equator, and tilt and bearing are ignored.
     */
    private PointF toScreen(LatLng point) {
        double degrees = degreesPerPixel(cameraPosition.zoom);
        LatLng t = cameraPosition.target;
        return new PointF((float) (width() / 2.0 + (point.longitude - t.longitude) / degrees),
                (float) (height() / 2.0 - (point.latitude - t.latitude) / degrees));
    }

    private LatLng fromScreen(float x, float y) {
        double degrees = degreesPerPixel(cameraPosition.zoom);
        LatLng t = cameraPosition.target;
        return new LatLng(t.latitude - (y - height() / 2.0) * degrees, t.longitude + (x - width() / 2.0) * degrees);
    }

    private static double segmentDistance(float x, float y, PointF a, PointF b) {
        double dx = b.x - a.x, dy = b.y - a.y;
        double lengthSquared = dx * dx + dy * dy;
        double t = lengthSquared == 0 ? 0 : Math.max(0, Math.min(1, ((x - a.x) * dx + (y - a.y) * dy) / lengthSquared));
        return Math.hypot(x - (a.x + t * dx), y - (a.y + t * dy));
    }
}
