/*
 * Shows one recorded route on a map together with the photos taken during the route's time span,
 * and carries out the route's edit, re-filter, export, delete and share actions. onCreate takes
 * the route from MyApplication.currentRoute, loads unit preferences and route stats, queries
 * photos between the begin and end times, sizes the thumbnail grid and the map, then setupMap adds
 * saved markers and draws the track through a RouteOverlay. Menu actions launch a helper activity
 * with request code 104, and onActivityResult applies its result to the database, the cached route
 * and the display. The pager, grid, photo marker and share checkbox all share currentPhotoIndex
 * and the photos list, while messageHandler brings drawing, camera and network results back to
 * handleMessage4.
 */
package com.privilia.android.chinahiking;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.privilia.android.chinahiking.bean.MarkerBean;
import com.privilia.android.chinahiking.bean.MyRouteBean;
import com.privilia.android.chinahiking.bean.PhotoBean;
import com.privilia.android.chinahiking.bean.ResponseBean;
import com.privilia.android.chinahiking.io.gpx.GpxExporter;
import com.privilia.android.chinahiking.io.kml.KmlWriter2;
import com.privilia.android.chinahiking.io.kmz.KmzWriter;
import com.privilia.android.chinahiking.io.sync2.GoogleDriveExporter;
import com.privilia.android.chinahiking.record.MainActivity4;
import com.privilia.android.chinahiking.record.RouteSource;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.material.snackbar.Snackbar;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Acts as its own click and checkbox listener; onCreate registers it on the route info panel, the
 * satellite, zoom and switch buttons, and the share checkbox.
 */
public class RoutePhotoActivity2 extends AppCompatActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {


    Marker selectedMarker;
    HorizontalScrollView smallPhotoScroll;
    RelativeLayout photosLayout;
    LinearLayout routeInfoLayout;
    ViewPager photoPager;
    View progressLayout;
    Context context;
    /**
     * Width in pixels of one thumbnail column plus its horizontal spacing, set each time the grid
     * is sized.
     */
    int photoSlotWidth;
    /**
     * Index into photos of the photo being shown; fillPhotos resets it to -1, and showPhotoMarker
     * and onCheckedChanged do nothing while it is out of range.
     */
    int currentPhotoIndex;
    public GoogleApiClient googleApiClient;
    private Activity activity;
    private Resources resources;
    private ContentResolver contentResolver;
    private MyRouteBean route;
    private TrackDatabase routeStore;
    private CloudClient cloudClient;
    /**
     * Set by onActivityResult and onConfigurationChanged so the next onResume skips fillPhotos,
     * which would replace both adapters and reset currentPhotoIndex.
     */
    private boolean skipResume;
    /**
     * While true, the back and home actions return resultRouteChanged so the launching screen
     * refreshes its route list.
     */
    private boolean routeChanged;
    /**
     * Result code handed back to the launching activity when the route was edited, re-filtered or
     * deleted.
     */
    private final int resultRouteChanged = 11;
    /**
     * Message code that makes handleMessage4 draw the RouteOverlay carried in msg.obj.
     */
    private final int msgDrawRoute = 91;
    /**
     * Thumbnail spacing in dp; it is scaled by screenDensity before being used as pixels.
     */
    private final int spacingDp = 6;
    private final float defaultUnitFactor = 1.0f;
    /**
     * Zoom used by the zoom button on odd presses; even presses go back to the saved zoomLevel.
     */
    private final int detailZoomLevel = 9;
    private DecimalFormat integerFormat;
    private DecimalFormat oneDecimalFormat;
    private DecimalFormat twoDecimalFormat;
    private DecimalFormat coordinateFormat;
    private String distanceUnitValue;
    private String speedUnitValue;
    private boolean yardsAndMiles;
    /**
     * Multiplier from kilometres to the chosen distance unit, 1.0 for km; formatSpeed applies it
     * to speeds and initRouteOverlay passes it to the overlay.
     */
    private float distanceFactor;
    private String distanceUnitLabel;
    private float speedFactor;
    private String speedUnitLabel;
    /**
     * Read from preferences in setupMap; decides whether coordinates are added to marker snippets
     * and the info window.
     */
    private boolean latLonAllowed;
    /**
     * One flag per entry of photos, in the same order, filled from the database in loadPhotos and
     * updated when the share checkbox is tapped.
     */
    private boolean[] sharedFlags;
    private long[] timeRange;  // route begin and end time
    /**
     * Default line width of 18, replaced in onCreate by the preference when that parses as an
     * integer.
     */
    private int routeLineWidth;
    private RouteOverlay routeOverlay = null;
    private Marker routeMarker = null;
    private InterstitialAdHelper interstitialAd;
    private AdView adView;
    private GridView photoGrid;
    private ImageView compassImage;
    private ProgressBar progressBar;
    /**
     * End angle of the last compass animation, used as the start of the next so the image turns on
     * from where it stopped.
     */
    private float lastCompassAngle = 0.0f;

    // speed chart and editing route attributes
    private Intent longPressIntent;
    /**
     * Built once in onCreate with the route's time range, name and average speed at that moment.
     */
    private Intent chartIntent;

    // route data variables
    private long routeId;  // route ID
    private String routeName;  // route name
    private String routeDesc;  // route description
    private long duration;  // route duration - milliseconds
    private float distance;  // route total distance - meter
    private float averageSpeed;  // route average speed - km/hr
    private float maxSpeed;  // route's maximum speed

    // photo and marker attribute variables
    private int photoWidth;
    private int photoHeight;
    /**
     * Equal to smallPhotoWidth, so thumbnails are square.
     */
    private int smallPhotoHeight;
    private int photoCount;
    private int screenWidth;
    private int smallPhotoWidth;
    private int photoMargin;
    private ArrayList<PhotoBean> photos;

    private PhotoBean currentPhoto;
    /**
     * Path of the shown photo; it is the key under which the share state is read and saved in the
     * database.
     */
    private String currentPhotoPath = "";
    private long currentPhotoTime;
    private double latitude;
    private double longitude;
    private long currentTakeTime;

    // UI controls variables
    private TextView photoTimeText;
    private TextView routeSpeedText;
    private TextView altitudeText;
    private TextView routeNameText;
    private TextView routeDescText;

    /**
     * Counts zoom button presses; its parity picks between detailZoomLevel and the saved
     * zoomLevel.
     */
    private int zoomToggleCount = 0;
    /**
     * Zoom of the camera after it has been fitted to the route, captured by message 81; starts at
     * 15 until then.
     */
    private float zoomLevel = 15f;
    /**
     * Camera target captured with zoomLevel; while null, the zoom button uses the current camera
     * target.
     */
    private LatLng cameraTarget;
    /**
     * Whether the route description, detail table and altitude line are unfolded; a tap on the
     * route info panel flips it.
     */
    private boolean infoVisible = true;

    // Photo pager variable
    private ViewPager.OnPageChangeListener pageListener;

    /**
     * Given to CloudClient in onCreate; messages posted to it run on the main thread and are
     * dispatched by handleMessage4.
     */
    public final Handler messageHandler = new ActivityHandler(this);

    /**
     * Records a named analytics event through the Umeng agent, using the activity context.
     */
    private void logEvent(String event) {
        MobclickAgent.onEvent(context, event);
    }

    /**
     * Tag kept on each recycled thumbnail view so getView reaches its ImageView without another
     * lookup.
     */
    class PhotoViewHolder {
        ImageView image;
    }

    /**
     * Reads the photo at currentPhotoIndex, caches its path and take time, then shows the time,
     * with a shared counter such as "2/3    " in front when the photo is shared, and syncs the
     * share checkbox. The index must be valid, since photos.get is called without a range check.
     */
    final void showCurrentPhotoInfo() {
        PhotoBean photo = photos.get(currentPhotoIndex);
        currentPhotoPath = photo.getPath();
        currentPhotoTime = photo.getTakeTime();
        boolean shared = routeStore.isPhotoShared(currentPhotoPath);

        photoTimeText.setText(new StringBuilder(30)
                .append(shared ? countSharedPhotos(currentPhotoIndex) : "")
                .append(HikingUtils.formatTimestamp(currentPhotoTime, 16))
                .toString());

        // This setChecked is not a user tap, so onCheckedChanged ignores it and nothing is written
        // back to the database.
        CheckBox box = (CheckBox) findViewById(R.id.cbxShare);
        box.setChecked(shared);
    }

    /**
     * Rotate the compass image to the given map bearing.
     *
     * @param bearing map bearing in degrees
     */
    final void rotateCompass(float bearing) {
        // The image is turned to the complement of the map bearing: a bearing of 30 gives a target
        // of 330 degrees, animated from lastCompassAngle.
        float toDegrees = 360.0f - bearing;
        RotateAnimation animation = new RotateAnimation(lastCompassAngle, toDegrees,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        // Keeps the rotated state after the animation ends; without it the image would spring back
        // to its unrotated position.
        animation.setFillAfter(true);
        compassImage.startAnimation(animation);
        lastCompassAngle = toDegrees;
    }

    /**
     * Builds a position/total label from sharedFlags: c1 counts shared photos up to and including
     * index i and c2 counts all shared photos. For flags [true, false, true, true] and i = 2, c1
     * is 2 and c2 is 3, giving "2/3    "; the trailing spaces separate it from the time. Returns
     * an empty string when no photo at or before i is shared.
     */
    private String countSharedPhotos(int i) {
        int c1 = 0;
        int c2 = 0;
        if (sharedFlags == null | sharedFlags.length <= 0) return "";
        for (int j = 0; j < sharedFlags.length; j++) {
            if (j <= i) c1 += sharedFlags[j] ? 1 : 0;
            c2 += sharedFlags[j] ? 1 : 0;
        }
        if (c1 > 0 && c2 > 0) {
            return c1 + "/" + c2 + "    ";
        }
        return "";
    }

    /**
     * Display route statistics info;  date, duration, distance and speed.
     * params: none
     */
    private void showRouteStats() {
        // The formatted begin time is split by position: characters 0 to 9 go to the date view and
        // 11 to 18 to the time view, so the string must be at least 19 characters long.
        String beginDate = HikingUtils.formatTimestamp(timeRange[0], 19);
        ((TextView) findViewById(R.id.tvBeginDate)).setText(beginDate.substring(0, 10));
        ((TextView) findViewById(R.id.tvBeginTime)).setText(beginDate.substring(11, 19));
        ((TextView) findViewById(R.id.tvDuration)).setText(HikingUtils.formatDurationHms(duration));
        ((TextView) findViewById(R.id.tvDistance)).setText(formatDistance(distance));
        // Routes shorter than one second show a fixed string instead of speeds; onActivityResult
        // uses the same one-second test to decide which fields of a route may be edited.
        if (duration < 1000) {
            ((TextView) findViewById(R.id.tvAvgMaxSpeed)).setText(R.string.yiheng);
        } else {
            ((TextView) findViewById(R.id.tvAvgMaxSpeed)).setText(formatSpeed(averageSpeed, maxSpeed));
        }
    }

    /**
     * Keeps a single marker for the current photo: it is created on first use and moved
     * afterwards, with a snippet holding the take time and, when latLonAllowed, the coordinates.
     * Returns quietly while currentPhotoIndex is out of range, for example -1 after fillPhotos.
     */
    final void showPhotoMarker() {
        if (currentPhotoIndex < 0 || currentPhotoIndex >= photos.size()) return;
        currentPhoto = photos.get(currentPhotoIndex);
        latitude = currentPhoto.getLatitude();
        longitude = currentPhoto.getLongitude();
        currentTakeTime = currentPhoto.getTakeTime();

        LatLng latLng = new LatLng(latitude, longitude);
        if (routeMarker == null) {
            if (map != null) {
                routeMarker = map.addMarker(new MarkerOptions()
                        .position(latLng)
                        .icon(BitmapDescriptorFactory.defaultMarker(210))
                        .snippet(HikingUtils.formatTimestamp(currentTakeTime, 16)
                                +
                                HikingUtils.formatLatLng(coordinateFormat, latitude,
                                        longitude, latLonAllowed)));
            }
        } else {
            routeMarker.setPosition(latLng);
            routeMarker.setSnippet(
                    HikingUtils.formatTimestamp(currentTakeTime, 16)
                            +
                            HikingUtils.formatLatLng(coordinateFormat, latitude,
                                    longitude, latLonAllowed));
            // The info window is closed and then opened again at once, so it appears with the
            // updated snippet.
            routeMarker.hideInfoWindow(); // reset info window contents
            routeMarker.showInfoWindow();
        }
        // newLatLng pans without changing the zoom, so the user's zoom level is kept when moving
        // from photo to photo.
        if (map != null) map.animateCamera(CameraUpdateFactory.newLatLng(latLng));
    }

    /**
     * load matched photos with route track.
     *
     * @param beginTime route begin time
     * @param endTime   route end time
     */
    private void loadPhotos(long beginTime, long endTime) {
        Log.d("ChinaHiking", "RPA2: getAllPhotosAndLocations---");
        // Queries the content resolver for photos taken between the two times; when the result is
        // null, photoCount and sharedFlags keep the values of any earlier load.
        photos = HikingUtils.queryPhotos(contentResolver, beginTime, endTime);
        if (photos != null) {
            this.photoCount = photos.size();
            // With zero photos, photoCount becomes 0 but sharedFlags is not rebuilt and no
            // location matching is done.
            if (photoCount < 1) {
                return;
            }
            // Flags are read by path in the same order as photos, so sharedFlags[i] always
            // describes photos.get(i).
            sharedFlags = new boolean[photoCount];
            for (int i = 0; i < photoCount; i++) {
                String path = photos.get(i).getPath();
                sharedFlags[i] = routeStore.isPhotoShared(path);
            }
            // match photos with route points
            routeStore.matchPhotoLocations(beginTime, endTime, photos);
        }
    }

    /**
     * Maps the distance and speed preference strings to factors and labels: "1" or any unknown
     * value keeps kilometres, "2" selects miles and "3" nautical miles. Speed value "2" chooses a
     * pace label in minutes per unit, anything else a rate label. For example distance "3" with
     * speed "1" gives factor 0.5399568 and label knot.
     */
    private void loadUnitPreferences() {
        distanceUnitValue = HikingUtils.getDefaultPrefString(this,
                "pref_distance_unit", "1");

        speedUnitValue = HikingUtils.getDefaultPrefString(this,
                "pref_speed_unit", "1");

        yardsAndMiles = HikingUtils.getDefaultPrefBoolean(this,
                "pref_yards_and_miles", false);
        Log.d("ChinaHiking", "RLA:DistanceUnitValue="
                + distanceUnitValue + ", SpeedUnitValue=" + speedUnitValue);

        distanceFactor = defaultUnitFactor;
        speedFactor = defaultUnitFactor;
        distanceUnitLabel = "km";
        if ("2".equals(distanceUnitValue)) {
            distanceFactor = 0.621371f;
            speedFactor = 3.28084f;
            distanceUnitLabel = "mi";
        } else if ("3".equals(distanceUnitValue)) {
            distanceFactor = 0.5399568f;
            speedFactor = 3.28084f;
            distanceUnitLabel = "nm";
        }
        // speed unit
        if ("2".equals(speedUnitValue)) {
            speedUnitLabel = "min/km";
            if ("2".equals(distanceUnitValue)) {
                speedUnitLabel = "min/mi";
            } else if ("3".equals(distanceUnitValue)) {
                speedUnitLabel = "min/nm";
            }
        } else {
            speedUnitLabel = "km/h";
            if ("2".equals(distanceUnitValue)) {
                speedUnitLabel = "mi/h";
            } else if ("3".equals(distanceUnitValue)) {
                speedUnitLabel = "knot";
            }
        }
    }

    /**
     * Format distance using user preference.
     *
     * @param distance float distance value.
     * @return formatted distance string.
     */
    private String formatDistance(float distance) {
        // Any distance unit value other than "1", "2" or "3" returns this empty string.
        String distanceText = "";
        if ("1".equals(distanceUnitValue)) {
            // Metric: under 1000 m prints whole metres, under 10 km two decimals, otherwise one;
            // 2500 prints "2.50km" and 12345 prints "12.3km".
            if (distance < 1000f) {
                distanceText = integerFormat.format(distance) + "m";
            } else {
                distanceText = ((distance < 10000f) ?
                        twoDecimalFormat.format(distance / 1000f) :
                        oneDecimalFormat.format(distance / 1000f))
                        + "km";
            }
        } else if ("2".equals(distanceUnitValue)) {
            // With yards enabled, distances below one mile (1609.34 m) print whole yards, so 1000
            // m prints "1094yds".
            if (yardsAndMiles) {
                if (distance < 1609.34f) {
                    distanceText = integerFormat.format(
                            distance * 1.0936133f) + "yds";
                } else {
                    // 16093.4 m is ten miles, so the switch from two decimals to one comes at ten
                    // units, as it does for kilometres.
                    distanceText = (distance < 16093.4f ?
                            twoDecimalFormat.format(
                                    distance / 1000f * 0.621371f) :
                            oneDecimalFormat.format(
                                    distance / 1000f * 0.621371f))
                            + "mi";
                }
            } else {
                // Without yards every distance prints in miles: 5000 m gives 3.106855 and prints
                // "3.11mi".
                distanceText = ((distance < 16093.4f) ?
                        twoDecimalFormat.format(
                                distance / 1000f * 0.621371f) :
                        oneDecimalFormat.format(
                                distance / 1000f * 0.621371f))
                        + "mi";
            }
        } else if ("3".equals(distanceUnitValue)) {
            // 18520 m is ten nautical miles; 5000 m gives 2.699784 and prints "2.70nm".
            distanceText = ((distance < 18520f) ?
                    twoDecimalFormat.format(
                            distance / 1000f * 0.5399568f) :
                    oneDecimalFormat.format(
                            distance / 1000f * 0.5399568f))
                    + "nm";
        }
        return distanceText;
    }

    /**
     * Feet are used only when the distance unit is "2", so 100 m prints "328ft"; the metric and
     * nautical units both print metres.
     */
    protected String formatAltitude(float meters) {
        return ("2".equals(distanceUnitValue) ?
                (integerFormat.format(meters * 3.28084f) + "ft") :
                (integerFormat.format(meters) + "m"));
    }

    /**
     * With speed unit "2" each value v becomes a pace of 60 / (v * distanceFactor): with factor 1,
     * an average of 12 and a maximum of 15 print "5.0/4.0 min/km". An average below 0.0001 returns
     * an empty string instead of dividing by a value near zero. Otherwise both values are
     * multiplied by distanceFactor and printed with one decimal.
     */
    protected String formatSpeed(float meterPerSecond, float maxMeterPerSecond) {
        return "2".equals(speedUnitValue) ?
                (meterPerSecond < 0.0001f ? "" : (oneDecimalFormat.format(60 / (meterPerSecond * distanceFactor))
                        + "/"
                        + oneDecimalFormat.format(60 / (maxMeterPerSecond * distanceFactor))
                        + " "
                        + speedUnitLabel))
                : (oneDecimalFormat.format(meterPerSecond * distanceFactor)
                + "/"
                + oneDecimalFormat.format(maxMeterPerSecond * distanceFactor)
                + " "
                + speedUnitLabel);
    }


    /**
     * Short snackbar anchored to the root constraint layout, used for status and error text;
     * showMessageRes below does the same for a string resource.
     */
    public void showMessage(String msg) {
        Snackbar.make(findViewById(R.id.constraintLayout), msg, Snackbar.LENGTH_SHORT).show();
    }

    public void showMessageRes(int msgRes) {
        Snackbar.make(findViewById(R.id.constraintLayout), msgRes, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Each listener receives this activity; map is used without a null check, and setupMap calls
     * this only inside its non-null branch.
     */
    private void setMapListeners(){
        map.setOnMarkerClickListener(new MarkerClickListener(this));
        map.setOnInfoWindowClickListener(new InfoWindowClickListener(this));
        map.setOnMapClickListener(new MapClickListener(this));
        map.setOnCameraChangeListener(new CameraChangeListener(this));
    }

    /**
     * Reads minimum, maximum, climb and descent from MyApplication's static fields rather than
     * from route, and formats each with formatAltitude so feet or metres follow the distance unit.
     */
    private void showAltitudeInfo() {
        if (MyApplication.firstAltitude == -9999f) {  // no altitude info found.
            altitudeText.setVisibility(View.GONE);
        } else {
            altitudeText.setText(getString(R.string.track_altitutde_info, formatAltitude(MyApplication.minAltitude),
                    formatAltitude(MyApplication.maxAltitude), formatAltitude(MyApplication.totalClimb),
                    formatAltitude(MyApplication.totalDescent)));
        }
    }

    /**
     * Installs new pager and grid adapters over the current photos list and resets
     * currentPhotoIndex to -1, so no photo is current until an index is set again; with no photos
     * the old adapters stay.
     */
    private void fillPhotos() {
        Log.d("ChinaHiking", "RPA2: fillPhotos---");
        if (photos != null && photoCount > 0) {
            photoPager.setAdapter(new PhotoPagerAdapter(photos));
            photoGrid.setAdapter(new PhotoGridAdapter(photos));
            currentPhotoIndex = -1;
        }
    }

    /**
     * Copies the cached MyRouteBean into the activity's fields and timeRange, then refreshes the
     * stats and the name and description views.
     */
    private void loadRouteInfo() {
        // timeRange must already exist; onCreate allocates it just before the first call.
        timeRange[0] = route.getBeginTime();
        timeRange[1] = route.getEndTime();
        routeName = route.getRouteName();
        routeDesc = route.getRouteDesc();
        averageSpeed = route.getAverageSpeed();
        maxSpeed = route.getMaxSpeed();
        distance = route.getDistance();
        duration = route.getDuration();

        showRouteStats();
        // A blank name or description hides its view instead of showing an empty line.
        if (routeName == null || "".equals(routeName.trim())) {
            routeNameText.setVisibility(View.GONE);
        } else {
            routeNameText.setText(routeName);
        }

        if (routeDesc == null || "".equals(routeDesc.trim())) {
            routeDescText.setVisibility(View.GONE);
        } else {
            routeDescText.setText(routeDesc);
        }
    }

    /**
     * Adds each saved marker whose time falls inside the route's time range, coloured from the hue
     * table and titled with its saved title.
     */
    private void addMarkers() {
        ArrayList<MarkerBean> markers =
                routeStore.getMarkersByTime(timeRange[0], timeRange[1]);
        Log.d("ChinaHiking", "Marker count:" + markers.size());
        for (MarkerBean bean : markers) {
            double latitude = bean.getLatitude();
            double longitude = bean.getLongitude();
            final int color = bean.getColor();
            final String title = bean.getTitle();
            long timestamp = bean.getMakeTime();
            // The colour is wrapped onto the hue table: with five hues a colour of 7 uses entry 2,
            // and any negative colour uses entry 0.
            int choice = color < 0 ? 0 : color % HikingUtils.MARKER_HUES.length;
            map.addMarker(new MarkerOptions()
                    .position(new LatLng(latitude, longitude))
                    .icon(BitmapDescriptorFactory.defaultMarker(HikingUtils.MARKER_HUES[choice]))
                    .title(title)
                    .snippet(HikingUtils.formatTimestamp(timestamp, 16)
                            + HikingUtils.formatLatLng(coordinateFormat, latitude, longitude,
                            latLonAllowed))
            );
        }
    }

    /**
     * Creates the overlay on the current map and gives it the distance factor and speed unit, so
     * loadUnitPreferences must have run first.
     */
    private void initRouteOverlay() {
        // Route Overlay
        routeOverlay = new RouteOverlay(map);
        routeOverlay.setSpeedFormat(distanceFactor, speedUnitValue, speedUnitLabel);
    }

    /**
     * Refresh current route data, perform drawing faster.
     */
    private void refreshRoute() {
        // Reloads the route's points from the database into the overlay and redraws; callers reset
        // or create routeOverlay before calling.
        routeOverlay.setPoints(routeStore.getRouteLatLngs(routeId));

        drawMyRoute(routeOverlay);
        showAltitudeInfo();
        showRouteStats();

        // Because setupMap calls this during onCreate, routeChanged is already true once the
        // activity has been created.
        routeChanged = true;
    }

    /**
     * Draw a  GPS route.
     * <p/>
     * params: routeOverlay RouteOverlay  -- route line data
     */
    private void drawMyRoute(RouteOverlay routeOverlay) {
        // set map type according to preference settings.
        boolean isSatellite = HikingUtils.getPrefBoolean(this, "pref_is_satellite", false);

        // An empty overlay shows a message and skips line drawing and camera fitting, but arrows
        // and the start and end markers are still requested below.
        if (routeOverlay.pointCount() < 1) {
            showMessageRes(R.string.noPointsInRoute);
        } else {
            // get user preference - route line color and width.
            int lineColor = HikingUtils.getPrefInt(this, "pref_route_line_color",
                    HikingUtils.BLUE_COLOR);
            // Colour comes from preferences with blue as default, width from onCreate; fitCamera
            // then uses screenWidth and mapHeight, which onCreate reduced by the thumbnail grid or
            // ad height, so the route fits the map area left visible. Message 81 is sent 800 ms
            // later so the fitted zoom and target are saved for the zoom button.
            routeOverlay.drawLine(map, lineColor, routeLineWidth);
            // fit camera to route line
            routeOverlay.fitCamera(map, isSatellite, screenWidth, mapHeight);
        }

        // remember camera zoom level and target once the camera has moved
        messageHandler.sendEmptyMessageDelayed(81, 800);

        // set direction arrows of the route
        routeOverlay.setTrackPoints(routeStore.getArrows(routeId));
        Log.d("ChinaHiking", "RPA2:drawMyRoute-----4");

        // mark route start and end spot
        routeOverlay.addMarkers(isSatellite, latLonAllowed);
        Log.d("ChinaHiking", "RPA2:drawMyRoute-----5");
    }

    /**
     * Stop the progress indicator and let a click on it continue.
     */
    public void onRouteDrawn() {
        // Runs on message 97: turns the spinning indicator into a full bar and replaces the
        // overlay's click listener with one for the finished state.
        progressBar.setIndeterminate(false);
        progressBar.setMax(100);
        progressBar.setProgress(100);
        progressLayout.setOnClickListener(new PhotoProgressClickListener(this));
    }

    /**
     * Guards showProgress so the overlay is made visible and given its listener only once.
     */
    boolean progressShown = false;

    /**
     * Only the first call shows the overlay, starts the spinner and sets its click listener; every
     * call updates the message text.
     */
    public void showProgress(String msg) {
        if (!progressShown) {
            progressLayout.setVisibility(View.VISIBLE);
            progressBar.setIndeterminate(true);
            progressShown = true;
            progressLayout.setOnClickListener(new RoutePhotoClickListener(this));
        }
        ((TextView) findViewById(R.id.tvProgressMessage)).setText(msg);
    }

//------------ OnActivityResult Handler -----------------------------

    /**
     * Get result back from editing route's info activity.
     *
     * @param requestCode int code number to indicate which activity to return this result.
     * @param resultCode  int result code to indicate which operation to do
     * @param data        Intent carries various info, such as name, desc, etc.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        Log.d("ChinaHiking", "RoutePhoto2:onActivityResult---");
        // Request code 1001, logged as REQUEST_CODE_RESOLUTION, reconnects the Google API client;
        // it does not return, so its result code then also goes through the switch below. Request
        // code 104 comes from the menu actions, and any other request code is ignored.
        MyApplication.screenState = 20;
        // if return back from Google Drive resolution process
        if (requestCode == 1001) {
            if (resultCode == RESULT_OK) {
                Log.d("ChinaHiking", "REQUEST_CODE_RESOLUTION ok---");
                // Connects only when the client exists and is neither connecting nor connected, so
                // a second connect is never started.
                if (googleApiClient != null && !googleApiClient.isConnecting()
                        && !googleApiClient.isConnected()) {
                    googleApiClient.connect();
                }
            } else {
                Log.d("ChinaHiking", "REQUEST_CODE_RESOLUTION not ok:" + resultCode);
            }
        } else if (requestCode != 104) {
            return;
        }
        // Set before the switch so the following onResume keeps the adapters; the early return for
        // an empty name also leaves it set.
        skipResume = true;
        switch (resultCode) {
            // Result 0 is the platform's RESULT_CANCELED, returned when the helper screen is
            // closed without an action.
            case 0: // do nothing, just exit from edit route info activity
                break;
            case 8: // export route
                String exportType = data.getExtras().getString("com.privilia.android.chinahiking.exportType");
                String exportTo = data.getExtras().getString("com.privilia.android.chinahiking.exportTo");
                Log.d("ChinaHiking", "export type:" + exportType + ", to:" + exportTo);
                // Phone export writes GPX, KML or KMZ through the matching writer; Drive export
                // starts with the gpx extension, so a type other than KML or KMZ is uploaded as
                // gpx.
                if (exportTo.equals("PHONE")) {
                    if ("GPX".equals(exportType)) {
                        logEvent("ExportGpxToLocal");
                        GpxExporter.exportRoute(this, routeStore);
                    } else if ("KML".equals(exportType)) {
                        logEvent("ExportKmlToLocal");
                        // KML is written and closed inside this call, while KMZ only starts its
                        // writer's task.
                        KmlWriter2 kmlWriter = new KmlWriter2(this, routeStore);
                        kmlWriter.writeKml();
                        kmlWriter.close();
                    }  else if ("KMZ".equals(exportType)) {
                        logEvent("ExportKmzToLocal");
                        KmzWriter kmzWriter = new KmzWriter(activity, routeStore);
                        kmzWriter.startWriteTask();
                    }
                } else if (exportTo.equals("GOOGLEDRIVE")) {
                    String extension = "gpx";
                    if ("GPX".equals(exportType)) {
                        logEvent("ExportGpxToDrive");
                    } else if ("KML".equals(exportType)) {
                        logEvent("ExportKmlToDrive");
                        extension = "kml";
                    } else if ("KMZ".equals(exportType)) {
                        logEvent("ExportKmzToDrive");
                        extension = "kmz";
                    }
                    GoogleDriveExporter gdriveExporter =
                            new GoogleDriveExporter(activity, routeStore, extension);
                    gdriveExporter.startExport();
                }
                break;
            case 4: // edit route  info
                // Result 4 carries the edited name, description, type and new begin and end times
                // in the extras.
                Bundle extras4 = data.getExtras();
                String name = extras4.getString("com.privilia.android.chinahiking.intentExtraName_routeName");
                String desc = extras4.getString("com.privilia.android.chinahiking.intentExtraName_routeDesc");
                int type = extras4.getInt("com.privilia.android.chinahiking.intentExtraName_routeType1");
                long begin = extras4.getLong("com.privilia.android.chinahiking.intentExtraName_routeBegin");
                long end = extras4.getLong("com.privilia.android.chinahiking.intentExtraName_routeEnd");
                // An empty name is refused with a hint, and nothing is saved.
                if ("".equals(name)) {
                    showMessageRes(R.string.giveRouteNameHint);
                    Log.d("ChinaHiking", "route name is empty, No need to rename.");
                    return;
                }
                // Routes shorter than one second keep their times: only name, description and type
                // are saved, sent to the server copy when the route was shared, and copied into
                // route before the display is refreshed.
                if (duration < 1000) {
                    routeStore.updateRouteInfo(routeId, name, desc, type);
                    showMessage("Only route name and desc can be edited to such route.");
                    MyApplication.routeListStale = true;
                    // silent update route to server
                    long srid = route.getSrid();
                    if (srid > 1000) {  // route shared before.
                        cloudClient.renameSharedRoute(srid, HikingUtils.getDeviceId(context),
                                name, desc, type);
                    }
                    route.setRouteName(name);
                    route.setRouteDesc(desc);
                    route.setRouteType(type);
                    loadRouteInfo();
                    return;  // skip below;
                }

                // now route duration changed:  begin,    end         distance    updated time
                int numPhotos = HikingUtils.getPhotoNumbers(contentResolver, begin, end);

                // The times changed, so distance and maximum speed are recomputed between the new
                // times with the route's existing speed threshold, and the photos in the new
                // window are counted.
                int speedThreshold = route.getSpeedThreshold();
                float[] disAndMaxSpeed =
                        routeStore.getDistanceAndMaxSpeed(begin, end, speedThreshold);
                distance = disAndMaxSpeed[0];
                maxSpeed = disAndMaxSpeed[1];
                // Average speed in km/h from metres and milliseconds: 10000 m over 3600000 ms
                // gives 10000 * 3600 / 3600000 = 10.
                averageSpeed = distance * 3600.0f / (end - begin);
                // The cached bean is updated to match the database row written below, because
                // loadRouteInfo reads it back afterwards.
                route.setBeginTime(begin);
                route.setEndTime(end);
                route.setDuration(end - begin);
                route.setSpeedThreshold(speedThreshold);
                route.setPhotos(numPhotos);
                route.setDistance(distance);
                route.setMaxSpeed(maxSpeed);
                route.setAverageSpeed(averageSpeed);
                route.setRouteName(name);
                route.setRouteDesc(desc);
                route.setRouteType(type);

                routeStore.updateRouteSummary(routeId, name, desc, type, begin, end,
                        numPhotos, distance, maxSpeed, averageSpeed
                );

                MyApplication.routeListStale = true;
                // refresh current route data, perform drawing faster.
                if (routeOverlay != null) {
                    // An existing overlay is reset before the redraw; otherwise one is created
                    // with the current units.
                    routeOverlay.reset();
                } else {
                    initRouteOverlay();
                }
                refreshRoute();
                routeChanged = true;

                // update shared route too.
                long srid = route.getSrid();
                if (srid > 1000) {  // route shared before.
                    cloudClient.renameSharedRoute(srid, HikingUtils.getDeviceId(context), name, desc, type);
                }
                loadRouteInfo();

                // When the new photo count equals the size of the current list, the photos and
                // grid are left as they are.
                if (photos == null || numPhotos == photos.size()) return; // photos number not changed
                // Replaces photos, photoCount and sharedFlags with those of the new time window.
                loadPhotos(begin, end);

                // ------------------- update photo grid: ---------------------
                int hpsPx = (int) HikingUtils.scale(screenDensity, spacingDp);
                // Same sizing as in onCreate: with five photos, 240-pixel thumbnails and 18 pixels
                // of spacing the grid is 5 * 258 = 1290 pixels wide and scrolls horizontally.
                this.photoSlotWidth = smallPhotoWidth + hpsPx;
                int gridWidth = numPhotos * (smallPhotoWidth + hpsPx);
                int gridHeight = smallPhotoHeight + photoMargin;

                // Four or fewer thumbnails centre their container instead of lining up from the
                // left edge.
                if (numPhotos <= 4) {
                    FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.WRAP_CONTENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT,
                            Gravity.CENTER_HORIZONTAL);
                    findViewById(R.id.llSmallPhoto).setLayoutParams(p);
                }
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        gridWidth, gridHeight);
                photoGrid.setLayoutParams(params);
                photoGrid.setColumnWidth(smallPhotoWidth);
                photoGrid.setHorizontalSpacing(hpsPx);
                photoGrid.setStretchMode(GridView.NO_STRETCH);
                // One column per photo keeps every thumbnail in a single row.
                photoGrid.setNumColumns(numPhotos);
                photoGrid.setSelector(new ColorDrawable(Color.GRAY));
                smallPhotoScroll.setVisibility(numPhotos > 0 ? View.VISIBLE : View.GONE);
                // Fills the resized grid and the pager from the new list.
                fillPhotos();

                break;
            case 9:// user not happy with speed threshold, re-filter the track and markers
                // Result 9 re-filters the track: the new speed threshold and an arrow frequency
                // index come from the extras, and the index selects an entry of the
                // arrow_display_frequency2_arrays resource.
                speedThreshold = data.getExtras().getInt("com.privilia.android.chinahiking.speedThreshold");

                int arrowFrequenceIndex = data.getExtras().getInt("com.privilia.android.chinahiking.arrowFrequency");
                // translate arrow frequency from index to time interval.
                int newFrequency = getResources()
                        .getIntArray(R.array.arrow_display_frequency2_arrays)[arrowFrequenceIndex];

                // re-calculate distance
                disAndMaxSpeed = routeStore.getDistanceAndMaxSpeed(timeRange[0], timeRange[1],
                        speedThreshold);
                distance = disAndMaxSpeed[0];
                // Uses the unchanged duration, so only the new distance changes the average; the
                // units are km/h as in result 4.
                averageSpeed = 3600 * distance / duration;

                // The database row is written first and the cached route bean is brought in line
                // right after, before the redraw.
                routeStore.updateRouteStats(routeId, newFrequency, speedThreshold, distance, averageSpeed);


                route.setArrowFrequency(newFrequency);
                route.setSpeedThreshold(speedThreshold);
                route.setDistance(distance);
                route.setAverageSpeed(averageSpeed);


                // refresh current route data, perform drawing faster.
                MyApplication.routeListStale = true;
                routeChanged = true;

                if (routeOverlay != null) {
                    routeOverlay.reset();
                } else {
                    initRouteOverlay();
                }
                refreshRoute();

                break;
            case 3: // delete route
                // Removes the route row and the markers within its time span; the list is flagged
                // stale only when the route row was removed, but the result is set and the
                // activity finishes in either case.
                int result = routeStore.deleteRoute(routeId);
                int markersDeleted = routeStore.deleteMarkersByTime(timeRange[0], timeRange[1]);
                if (result > 0) {
                    showMessage(getString(R.string.routeDeleted) + routeName);
                    Log.d("ChinaHiking",
                            "route(" + routeName + ") is deleted,  " + markersDeleted + " markers deleted.");
                    MyApplication.routeListStale = true;
                }
                setResult(resultRouteChanged);  // route deleted, need refresh list
                finish();
                break;
        }
    }

    /**
     * Handle unsolicited messages. Using static nested handlers class, avoid memory leaks
     *
     * @param msg Message object carries action and bundle info.
     */
    private void handleMessage4(Message msg) {
        // Dispatches messages from drawing and from CloudClient: 91 draws the overlay in msg.obj,
        // 97 ends the progress display, 81 saves the camera zoom and target, 92 carries a delete
        // response, 198 and 199 show error messages, 58 is ignored and any other code is logged.
        int what = msg.what;

        switch (what) {
            case msgDrawRoute:
                drawMyRoute((RouteOverlay) msg.obj);
                break;
            case 97:
                onRouteDrawn();
                break;
            case 81:
                if (map != null) {
                    // Saved 800 ms after drawMyRoute so the fitted view is what the zoom button
                    // later returns to.
                    zoomLevel = map.getCameraPosition().zoom;
                    cameraTarget = map.getCameraPosition().target;
                }
                break;
            case 58: // nothing to do
                break;
            case 198:
                showMessageRes(R.string.error_parsing_response);
                break;
            case 199:
                showMessageRes(R.string.network_error);
                break;
            case 92:
                handleDeleteResponse(msg);
                break;
            default:
                Log.v("ChinaHiking", "Unhandled message: " + msg.what);
        }

    }

    /**
     * handle delete file from network response.
     *
     * @param msg bundle contain response bean
     */
    private void handleDeleteResponse(Message msg) {
        // Success needs error code 0 and at least one affected record; the local route is then
        // marked unshared by its local and server ids, but only while the database is open, and
        // otherwise no message appears.
        ResponseBean response = (ResponseBean) msg.obj;
        if (response.getErrorCode() == 0 && response.getRecordsNumber() > 0) {
            if (routeStore != null && routeStore.isDatabaseOpen()) {
                routeStore.setRouteUnshared(route.getLid(), route.getSrid());
                showMessageRes(R.string.succeed_delete_from_internet);
            }
        } else {
            showMessageRes(R.string.error_delete_from_internet);
        }
    }

    @Override
    public void onBackPressed() {
        // -1 is the platform's RESULT_OK value, sent when the route was left unchanged.
        setResult(routeChanged ? resultRouteChanged : -1);  // route changed need refresh list

        super.onBackPressed();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only user taps count: setChecked calls from showCurrentPhotoInfo arrive with the box not
        // pressed and are ignored, so switching photos never writes to the database.
        if (!buttonView.isPressed()) return;
        if (buttonView.getId() == R.id.cbxShare) {
            if (currentPhotoIndex >= 0 && currentPhotoIndex < photos.size()) {
                // The in-memory flag is changed first so countSharedPhotos sees the new state,
                // then the state is saved under the photo's path.
                sharedFlags[currentPhotoIndex] = isChecked;
                photoTimeText.setText(new StringBuilder(30)
                        .append(isChecked ? countSharedPhotos(currentPhotoIndex) : "")
                        .append(HikingUtils.formatTimestamp(currentPhotoTime, 16))
                        .toString());

                routeStore.saveLocalPhotoShared(currentPhotoPath, isChecked);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // The switch button leaves the full photo view and brings back the route info and the
        // thumbnail row.
        if (view.getId() == R.id.btnSwitch) {
            photosLayout.setVisibility(View.GONE);
            routeInfoLayout.setVisibility(View.VISIBLE);
            smallPhotoScroll.setVisibility(View.VISIBLE);
        } else if (view.getId() == R.id.ibSatellite) {
            // Toggles only between normal and satellite; any other map type is left as it is.
            if (map != null) {
                if (map.getMapType() == AMap.MAP_TYPE_NORMAL) {
                    map.setMapType(AMap.MAP_TYPE_SATELLITE);
                } else if (map.getMapType() == AMap.MAP_TYPE_SATELLITE) {
                    map.setMapType(AMap.MAP_TYPE_NORMAL);
                }
            }
        } else if (view.getId() == R.id.ibZoom) {
            if (map != null) {
                // Odd presses zoom to detailZoomLevel and even presses return to the saved
                // zoomLevel, both centred on the saved target or the current one when none was
                // saved; the first press zooms to 9.
                LatLng target = cameraTarget == null ?
                        map.getCameraPosition().target : cameraTarget;
                float zoom = ++zoomToggleCount % 2 == 0 ?
                        zoomLevel : detailZoomLevel;
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(target, zoom));
            }
        } else if (view.getId() == R.id.llRouteInfo) {
            // Folding hides the description, detail table and altitude line; unfolding shows the
            // description again only when it is not blank, while the table and altitude line are
            // shown again in every case.
            if (infoVisible) {
                infoVisible = false;
                routeDescText.setVisibility(View.GONE);
                findViewById(R.id.tlDetails).setVisibility(View.GONE);
                altitudeText.setVisibility(View.GONE);
            } else {
                infoVisible = true;
                routeDescText.setVisibility(routeDesc != null && !"".equals(routeDesc.trim())
                        ? View.VISIBLE : View.GONE);
                findViewById(R.id.tlDetails).setVisibility(View.VISIBLE);
                altitudeText.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d("ChinaHiking", "RoutePhoto2: :onConfigurationChanged---");
        // Called in place of recreation for changes the activity handles itself; skipResume keeps
        // the onResume that follows from rebuilding the adapters.
        super.onConfigurationChanged(newConfig);
        skipResume = true;
    }

    // variable to indicate whether advertisement should be displayed
    private boolean adShown;
    /**
     * Taken from the MapView in onCreate; when it is null, setupMap shows a message and finishes
     * the activity.
     */
    private AMap map = null;
    private UiSettings uiSettings;
    private LayoutInflater layoutInflater;
    /**
     * Map height in pixels: the display height less a scaled 50 dp, then less the thumbnail grid
     * or the ad banner; fitCamera uses it.
     */
    private int mapHeight;
    private float screenDensity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("ChinaHiking", "RPA2: onCreate---");

        // The layout must be set before any findViewById below.
        setContentView(R.layout.activity_route_photo23);

        // modify status bar color when API>=21;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and above the status bar is painted with the app's colour instead of being
            // translucent.
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.statusbar_background));
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // context and activity both refer to this instance; they are kept for listeners and
        // helpers that need one or the other.
        context = this;
        activity = this;
        resources = getResources();
        contentResolver = getContentResolver();
        layoutInflater = getLayoutInflater();

        // Network replies from CloudClient come back as messages through messageHandler.
        cloudClient = new CloudClient(this);
        cloudClient.setHandler(messageHandler);

        // The database is opened here and closed in onDestroy; every query in this class needs it
        // open.
        routeStore = new TrackDatabase(this);
        routeStore.open();
        pageListener = new PhotoPageChangeListener(this);

        // get UI elements
        smallPhotoScroll = (HorizontalScrollView) findViewById(R.id.hsvSmallPhoto);
        routeInfoLayout = (LinearLayout) findViewById(R.id.llRouteInfo);
        photosLayout = (RelativeLayout) findViewById(R.id.rlPhotos);
        photosLayout.setVisibility(View.GONE);
        photoTimeText = (TextView) findViewById(R.id.tvPhotoTime);
        photoPager = (ViewPager) findViewById(R.id.vpPhoto);
        photoPager.addOnPageChangeListener(pageListener);
        photoGrid = (GridView) findViewById(R.id.gvPhoto);
        routeSpeedText = (TextView) findViewById(R.id.tvRouteSpeed);
        altitudeText = (TextView) findViewById(R.id.tvRouteAltitude);
        routeNameText = (TextView) findViewById(R.id.tvRouteName);
        routeDescText = (TextView) findViewById(R.id.tvRouteDesc);
        compassImage = (ImageView) findViewById(R.id.ivCompass);

        routeInfoLayout.setOnClickListener(this);
        findViewById(R.id.ibSatellite).setOnClickListener(this);  // satellite button
        findViewById(R.id.ibZoom).setOnClickListener(this);      // camera zoom button
        findViewById(R.id.btnSwitch).setOnClickListener(this);

        CheckBox box = (CheckBox) findViewById(R.id.cbxShare);// share photo checkbox
        box.setOnCheckedChangeListener(this);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressLayout = findViewById(R.id.flProgress);

        // Initialize the map
        MapView mv = (MapView) findViewById(R.id.map);
        // The MapView needs the activity lifecycle forwarded to it: onCreate here, and onResume,
        // onPause, onSaveInstanceState and onDestroy below.
        mv.onCreate(savedInstanceState);
        map = mv.getMap();
        // The route is passed through the static MyApplication.currentRoute rather than the
        // intent; a missing route or a local id of -1 closes the screen at once.
        route = MyApplication.currentRoute;
        if (route == null || route.getLid() == -1) {
            finish();
            return;
        }
        routeId = route.getLid();
        if (routeId == -1) {
            finish();
            return;
        }

        integerFormat = new DecimalFormat("##0");
        oneDecimalFormat = new DecimalFormat("##0.0");
        twoDecimalFormat = new DecimalFormat("##0.00");
        coordinateFormat = new DecimalFormat("##0.00000");
        // Units must be loaded before loadRouteInfo, whose stats use formatDistance and
        // formatSpeed.
        loadUnitPreferences();

        // Holds the begin and end time in milliseconds; loadRouteInfo fills it and the photo,
        // marker and chart code reads it.
        timeRange = new long[2];
        loadRouteInfo();

        // speed chart and edit route action
        longPressIntent = new Intent(context, LongPressRouteListActivity.class);
        // Name, description and type go to the helper screen so it can prefill its fields; the
        // action type is added per menu item.
        longPressIntent.putExtra("com.privilia.android.chinahiking.intentExtraName_action", "action_longpress_routelist");
        longPressIntent.putExtra("com.privilia.android.chinahiking.intentExtraName_routeName", routeName);
        longPressIntent.putExtra("com.privilia.android.chinahiking.intentExtraName_routeDesc", routeDesc);
        longPressIntent.putExtra("com.privilia.android.chinahiking.intentExtraName_routeType1", route.getRouteType());

        // plot speed chart and edit route action
        chartIntent = new Intent(context, SpeedAltitudeChartActivity.class);
        // The chart screen receives the route's begin and end times as one long array.
        chartIntent.putExtra("com.privilia.android.chinahiking.intentExtraName_routeTime", timeRange);
        chartIntent.putExtra("com.privilia.android.chinahiking.intentExtraName_routeName", routeName);
        chartIntent.putExtra("com.privilia.android.chinahiking.intentExtraName_routeSpeed", averageSpeed);

        skipResume = false;
        routeChanged = false;

        // get user preference route line width
        routeLineWidth = 18;
        // The width is stored as a string; a non-numeric value is logged and the default 18 kept.
        String lineWidth = HikingUtils.getDefaultPrefString(this, "pref_route_line_width", "18");
        try {
            routeLineWidth = Integer.valueOf(lineWidth);
            Log.d("ChinaHiking", "RPA2:RouteLineWidth:" + routeLineWidth);
        } catch (NumberFormatException e) {
            Log.e("ChinaHiking", "", e);
        }

        DisplayMetrics outMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        screenDensity = outMetrics.density;
        screenWidth = outMetrics.widthPixels;
        // The map gets the display height less a scaled 50 dp, and the full-size photo a further
        // scaled 24 dp less.
        int displayHeight = outMetrics.heightPixels - (int) HikingUtils.scale(screenDensity, 50);
        photoWidth = screenWidth;
        mapHeight = displayHeight;
        photoHeight = displayHeight - (int) HikingUtils.scale(screenDensity, 24);
        // Thumbnails take two ninths of the screen width, 240 pixels on a 1080-pixel screen.
        smallPhotoWidth = screenWidth * 2 / 9;
        smallPhotoHeight = smallPhotoWidth;
        photoMargin = (int) HikingUtils.scale(screenDensity, 12);

        adView = (AdView) findViewById(R.id.ad);
        // Banner ads need an old unpaid install and portrait orientation, and are dropped below
        // when the route has photos.
        adShown = HikingUtils.isOldUnpaidInstall(this) && Math.random() < 1.0 && resources.getConfiguration()
                .orientation == Configuration.ORIENTATION_PORTRAIT;

        // Photos are loaded before any sizing, and their count is stored with the route.
        loadPhotos(timeRange[0], timeRange[1]);

        // save current route photo number.
        routeStore.setRoutePhotos(routeId, photoCount);

        // With photos, the banner is turned off and the map loses the height of the thumbnail grid
        // instead.
        if (photos != null && photoCount > 0) {
            smallPhotoScroll.setVisibility(View.VISIBLE);
            adShown = false;
            adView.setVisibility(View.GONE);
            Log.d("ChinaHiking", "RPA2: No AdViews----");
            int hpsPx = (int) HikingUtils.scale(screenDensity, spacingDp);
            this.photoSlotWidth = smallPhotoWidth + hpsPx;
            int gridWidth = (smallPhotoWidth + hpsPx) * photoCount;
            int gridHeight = smallPhotoHeight + photoMargin;
            int routeViewHeight = mapHeight - gridHeight;
            mapHeight = routeViewHeight;
            if (photoCount <= 4) {
                FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER_HORIZONTAL);
                findViewById(R.id.llSmallPhoto).setLayoutParams(p);
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    gridWidth, gridHeight);
            photoGrid.setLayoutParams(params);
            photoGrid.setColumnWidth(smallPhotoWidth);
            photoGrid.setHorizontalSpacing(hpsPx);
            photoGrid.setStretchMode(GridView.NO_STRETCH);
            photoGrid.setNumColumns(photoCount);
            photoGrid.setSelector(new ColorDrawable(Color.GRAY));
            photoGrid.setOnItemClickListener(new PhotoItemClickListener(this));
            smallPhotoScroll.setOnTouchListener(new PhotoScrollTouchListener(this));

            // background loading first photo
            RequestCreator creator = Picasso.get().load(new File(photos.get(0).getPath()));
            // The first photo is fetched in the background at pager size, so Picasso already holds
            // it in its cache when the first page is shown.
            creator.resize(photoWidth, photoHeight);
            creator.centerCrop();
            creator.fetch();
        } else {
            smallPhotoScroll.setVisibility(View.GONE);
            // Without photos the banner is loaded and the map loses a scaled 50 dp for it.
            if (adShown) {
                adView.setVisibility(View.VISIBLE);
                adView.setAdListener(new AdEventListener(this));
                AdRequest adRequest = new AdRequest.Builder()
                        .build();

                adView.loadAd(adRequest);
                mapHeight -= (int) HikingUtils.scale(screenDensity, 50);
                Log.d("ChinaHiking", "RPA2: AdViews---");
            } else {
                adView.setVisibility(View.GONE);
                Log.d("ChinaHiking", "RPA2: No AdViews--");
            }
        }
        // Runs last because drawing needs timeRange, the unit factors and the final mapHeight.
        setupMap();
        // Interstitial Ad
        interstitialAd = null;
        // The interstitial helper exists only for old unpaid installs; onPause shows it when the
        // activity is finishing.
        if (HikingUtils.isOldUnpaidInstall(this)) {
            interstitialAd = new InterstitialAdHelper(this, 0.5);
        }
    }

    /**
     * Setup map UI
     */
    private void setupMap() {
        // Turns off the built-in zoom, compass and location buttons, since the layout has its own
        // satellite, zoom and compass controls, and keeps scroll and zoom gestures.
        if (map != null) {
            uiSettings = map.getUiSettings();
            uiSettings.setZoomControlsEnabled(false);
            uiSettings.setCompassEnabled(false);
            uiSettings.setMyLocationButtonEnabled(false);
            uiSettings.setScrollGesturesEnabled(true);
            uiSettings.setZoomGesturesEnabled(true);
            uiSettings.setScaleControlsEnabled(true);
            // Starts from a wide fixed view at zoom 3; drawMyRoute later fits the camera to the
            // route.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(
                    new LatLng(36.066, 109.731), 3));
            setMapListeners();
            // Must be read before addMarkers and refreshRoute, which both put coordinates into
            // snippets depending on it.
            latLonAllowed = HikingUtils.getDefaultPrefBoolean(this,
                    "pref_latitude_longitude_allowed", false);
            HikingUtils.setInfoWindowAdapter(this, map, latLonAllowed);

            // onCreate always allocates timeRange before calling this, so saved markers and the
            // route are drawn right away.
            if (timeRange != null) {
                addMarkers();
                initRouteOverlay();
                refreshRoute();
            }

        } else {
            // Without a map the screen cannot work, so it shows a message and finishes.
            Log.e("ChinaHiking", "Google map = null, app will exit------");
            showMessage("Please upgrade Google Play and Google Map first, then try once more.");
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_route_photo2_1, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                setResult(routeChanged ? resultRouteChanged : -1);
                finish();
                return true;
            // Adjust, delete, edit and export share longPressIntent and request code 104 and
            // differ only in the action_type extra; onActivityResult acts on the helper screen's
            // result code.
            case R.id.miAdjust: // speed threshold
                longPressIntent.putExtra("com.privilia.android.chinahiking.intentExtraName_action_type", "adjust");
                startActivityForResult(longPressIntent, 104);
                return true;
            case R.id.miDelete: // delete route
                longPressIntent.putExtra("com.privilia.android.chinahiking.intentExtraName_action_type", "delete");
                startActivityForResult(longPressIntent, 104);
                return true;
            case R.id.miEdit: // edit route info
                longPressIntent.putExtra("com.privilia.android.chinahiking.intentExtraName_action_type", "edit");
                startActivityForResult(longPressIntent, 104);
                return true;
            case R.id.miFollow: // follow this route
                    // Follow, export and the speed chart check the deadline first and show the
                    // expired snackbar with an unlock action instead of going on.
                    if (HikingUtils.isPastDeadline(context)) {
                        showExpiredSnackbar();
                        return true;
                    }
                    // Following sets the record source to LOCAL and opens the recording screen
                    // while this one stays on the stack.
                    MyApplication.recordState = RouteSource.LOCAL;
                    Intent intent = new Intent(activity, MainActivity4.class);
                    startActivity(intent);

                return true;
            case R.id.miExport: // export route
                if (HikingUtils.isPastDeadline(context)) {
                    showExpiredSnackbar();
                    return true;
                }
                longPressIntent.putExtra("com.privilia.android.chinahiking.intentExtraName_action_type", "export");
                startActivityForResult(longPressIntent, 104);
                return true;
            case R.id.miSpeedChart: // speed chart
                if (HikingUtils.isPastDeadline(context)) {
                    showExpiredSnackbar();
                    return true;
                }
                startActivity(chartIntent);
                return true;
            // Consumed here with no action.
            case R.id.miDeleteFromInternet:
                return true;
            case R.id.miShare:
                // The share screen receives the route's server id.
                Intent intent111 = new Intent(activity, RouteShareActivity.class);
                intent111.putExtra("com.privilia.android.chinahiking.routeSrid", route.getSrid());
                startActivity(intent111);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // The banner is destroyed only when it was set up; the MapView is destroyed with the
        // activity, the pager listener is removed and the database opened in onCreate is closed.
        if (adShown) adView.destroy();
        ((MapView) findViewById(R.id.map)).onDestroy();
        super.onDestroy();
        Log.d("ChinaHiking", "RoutePhoto2: onDestroy---");
        photoPager.removeOnPageChangeListener(pageListener);

        if (routeStore != null) {
            routeStore.closeDatabase();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ((MapView) findViewById(R.id.map)).onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        // The banner and map are paused and the Google client disconnected before the analytics
        // pause call.
        MyApplication.screenState = -100;
        Log.d("ChinaHiking", "RoutePhoto2:onPause---");
        if (adShown) adView.pause();
        ((MapView) findViewById(R.id.map)).onPause();
        // disconnect google api
        if (googleApiClient != null)
            googleApiClient.disconnect();
        super.onPause();
        MobclickAgent.onPause(context);
        // The interstitial is shown only when the activity is finishing, for example after back,
        // home or delete, and not when another screen is opened on top.
        if (isFinishing() && interstitialAd != null) {
            Log.d("ChinaHiking", "display Interstitial Ad-----");
            interstitialAd.show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(context);
        MyApplication.screenState = 20;
        if (adShown) adView.resume();
        ((MapView) findViewById(R.id.map)).onResume();
        logEvent("resume_view_my_track");

        Log.d("ChinaHiking", "RPA2: onResume---");
        // After a result or a configuration change the adapters and index are kept; any other
        // resume, including the first after onCreate, rebuilds them through fillPhotos.
        if (skipResume) {
            skipResume = false;
            return;
        }
        fillPhotos();
    }

    /**
     * Builds one page per photo, each loaded at photoWidth by photoHeight and centre-cropped into
     * a zoomable image view.
     */
    class PhotoPagerAdapter extends PagerAdapter {

        private ArrayList<PhotoBean> photos;

        public PhotoPagerAdapter(ArrayList<PhotoBean> photos) {
            this.photos = photos;
        }

        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflated without a parent; the page is attached to the container explicitly below.
            View view = LayoutInflater.from(context).inflate(R.layout.zoom_image_layout, null);
            ZoomImageView imageView = (ZoomImageView) view.findViewById(R.id.zoom_image_view);

            RequestCreator creator = Picasso.get().load(new File(photos.get(position).getPath()));
            creator.resize(photoWidth, photoHeight);
            creator.centerCrop();
            creator.into(imageView);

            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Pages scrolled away are removed so the pager does not keep every photo view alive.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so identity comparison is
            // enough.
            return view == object;
        }
    }

    /**
     * Keeps its own list for the count and items, while getView reads each path from the
     * activity's photos field; fillPhotos builds it from that same list.
     */
    public class PhotoGridAdapter extends BaseAdapter {
        ArrayList<PhotoBean> photos;

        public PhotoGridAdapter(ArrayList<PhotoBean> photos) {
            this.photos = photos;
        }

        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public Object getItem(int position) {
            return photos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // New views get a holder tag; recycled views reuse theirs, so each getView does one
            // findViewById at most.
            if (convertView == null) {
                convertView = layoutInflater
                        .inflate(R.layout.small_photo_wall_layout, null);
                PhotoViewHolder holder = new PhotoViewHolder();
                holder.image = (ImageView) convertView.findViewById(R.id.ivSmallPhoto);
                convertView.setTag(holder);
            }
            PhotoViewHolder holder = (PhotoViewHolder) convertView.getTag();

            // A recycled view gets a new Picasso request for its new position, which replaces the
            // request made for its previous one.
            RequestCreator creator = Picasso.get()
                    .load(new File(RoutePhotoActivity2.this.photos.get(position).getPath()));
            // centerInside keeps the whole photo visible within the square cell, unlike the
            // pager's centerCrop.
            creator.resize(smallPhotoWidth, smallPhotoHeight);
            creator.centerInside();
            creator.into(holder.image);

            return convertView;
        }
    }


    /**
     * Use a static handler so that a pending message does not keep the activity alive.
     * Messages are placed onto and pulled off of the MessageQueue in the order they are sent.
     */
    private static class ActivityHandler extends Handler {
        /**
         * The weak reference keeps a pending message from holding the activity in memory after it
         * is destroyed.
         */
        private final WeakReference activityRef;

        public ActivityHandler(RoutePhotoActivity2 activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // When the activity has already been collected, the message is logged and dropped.
            RoutePhotoActivity2 activity = (RoutePhotoActivity2) activityRef.get();
            if (activity != null) {
                activity.handleMessage4(msg);
            } else {
                Log.e("ChinaHiking", "RPA2: WeakReference is GCed====");
            }
        }
    }

    /**
     * Long snackbar telling the user the deadline has passed, with an unlock action handled by
     * PayClickListener.
     */
    public void showExpiredSnackbar(){
        Snackbar snackbar = Snackbar.make(findViewById(R.id.constraintLayout), R.string.hint_expired,
                Snackbar.LENGTH_LONG);
        snackbar.setAction(R.string.button_unlock, new PayClickListener(RoutePhotoActivity2.this));
        snackbar.show();
    }
}
