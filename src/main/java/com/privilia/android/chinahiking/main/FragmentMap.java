/*
 * Runs the map screen for hiking. It shows an AMap map, takes position fixes from a local
 * broadcast, and keeps the camera, compass and the drawn route in step with them. It also lets the
 * user drop, rename and navigate to markers, search for a place by name or by coordinates, and
 * plan driving, walking or cycling routes. Route recording moves between none, active and stopped
 * states. Begin time, pause start, total pause, distance and max speed are mirrored in
 * MainActivity5 fields and SharedPreferences, so a new view can pick up a route already in
 * progress. Searches run asynchronously and return through listener callbacks that draw overlays.
 * A Handler drives the one-second recording timer and other deferred UI steps.
 */
package com.privilia.android.chinahiking.main;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.maps.offlinemap.OfflineMapActivity;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeAddress;
import com.amap.api.services.geocoder.GeocodeQuery;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RidePath;
import com.amap.api.services.route.RideRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkPath;
import com.amap.api.services.route.WalkRouteResult;
import com.privilia.android.chinahiking.AppUtils;
import com.privilia.android.chinahiking.DatabaseHelper;
import com.privilia.android.chinahiking.MyApplication;
import com.privilia.android.chinahiking.R;
import com.privilia.android.chinahiking.RouteTracker;
import com.privilia.android.chinahiking.SwipeDetector;
import com.privilia.android.chinahiking.overlay.DrivingRouteOverlay;
import com.privilia.android.chinahiking.overlay.RidingRouteOverlay;
import com.privilia.android.chinahiking.overlay.WalkingRouteOverlay;
import com.privilia.android.chinahiking.bean.MarkerBean;
import com.privilia.android.chinahiking.bean.ResponseBean;
import com.privilia.android.chinahiking.util.CoordinateConverter;
import com.privilia.android.chinahiking.record.SaveRouteInfoActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The fragment itself is the listener for map loading, the AMap location source, search text,
 * clicks, checkbox changes, geocode results and route results, so all of these callbacks share the
 * fields below.
 */
public class FragmentMap extends Fragment implements
        com.amap.api.maps.AMap.OnMapLoadedListener, LocationSource, SearchView.OnQueryTextListener,
        View.OnClickListener,
        CompoundButton.OnCheckedChangeListener,
        GeocodeSearch.OnGeocodeSearchListener,
        RouteSearch.OnRouteSearchListener
{
    private static final String TAG = "ChinaHiking";

    /**
     * These "what" codes are routed by dispatchMessage. MESSAGE_UPDATE_RECORDING_SUMMARY re-posts
     * itself from updateRecordingTimer. MESSAGE_SEARCH_VIEW_SET carries the delayed retries of
     * bindSearchView.
     */
    protected static final int MESSAGE_CLEAR_LEG_SUMMARY = 23;
    protected static final int MESSAGE_UPDATE_RECORDING_SUMMARY = 22;
    protected static final int MESSAGE_NULL_VIEW_PRESSED = 24;
    protected static final int MESSAGE_SEARCH_VIEW_SET = 12;
    protected static final int MESSAGE_HIDE_KEYBOARD = 25;
    /**
     * Its reply is handled by handleStopLiveResult, which expects a ResponseBean in msg.obj.
     */
    private static final int MESSAGE_LIVE_BROADCAST_RESPONSE = 98;

    /**
     * Values of routeState. onViewCreated picks one from the persisted pause start and begin time.
     * onStartRecordingClicked, pauseRecording, startRoute and resetRouteState move between them.
     */
    private static final int ROUTE_RECORDING_NONE = 0;
    private static final int ROUTE_RECORDING_ACTIVE = 1;
    private static final int ROUTE_RECORDING_STOPPED = 2;

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult.
     */
    private static final int REQUEST_CODE_RESOLUTION = 1001;
    private static final int REQUEST_CODE_SAVE_ROUTE = 101;
    private static final int REQUEST_CODE_LONGPRESS_ROUTE = 105;
    private static final int REQUEST_CODE_MARKING = 106;
    private static final int REQUEST_CODE_GET_ROUTE_PARAMS = 107;

    /**
     * Result codes that the started activities return; onActivityResult compares resultCode
     * against them per request code.
     */
    private static final int RESULT_DISCARD_ROUTE = -2;
    private static final int RESULT_SAVE_ROUTE = 1;
    private static final int RESULT_DELETE_MARKER = 3;
    private static final int RESULT_RENAME_MARKER = 4;
    private static final int RESULT_NAVIGATE = 7;
    private static final int RESULT_ROUTE_PARAMS = 10;

    /**
     * Number of broadcast fixes received since the last onStart. showMarkerList adds a "current
     * position" entry only when this is above zero.
     */
    private int positionCount = 0;
    /**
     * Becomes true only in onMapLoaded. Until then applyMapType returns early and onStart leaves
     * restoring the route to onMapLoaded.
     */
    private boolean mapLoaded=false;
    private UiSettings uiSettings;
    private boolean satelliteMode;
    private boolean nightMode=false;
    private boolean trafficEnabled;
    private boolean alwaysCenter;
    private boolean rotateByBearing;
    private boolean zoomButtonVisible;
    /**
     * True while the settings panel is slid in. slideOutView clears it and showSettingsPanel sets
     * it.
     */
    private boolean settingPanelOpen=false;

    /**
     * Marker dropped by a map tap in marking mode. The camera listener moves it to the camera
     * target until the user accepts or cancels it.
     */
    private Marker newMarker;
    /**
     * Last tapped marker. It is what delete and rename act on, and navigateRoute uses it as the
     * destination when no end string is given.
     */
    private Marker clickedMarker;
    /**
     * While set, the next map tap only clears it instead of starting a new marker.
     */
    private Marker selectedMarker;
    private MarkerManager markerManager;

    private int searchRetryCount=0;    // retry count for finding the SearchView

    // width of the setting panel
    private int settingWidth;

    protected double latitude;			// current latitude
    protected double longitude;		// current longitude
    /**
     * Copied from each broadcast fix. updateCameraBearing and the receiver use it only when the
     * fix reports a bearing.
     */
    private float bearing;
    private float speedKmh;		 //km/h
    private float altitude;		 //m
    private long locationTime;	// time of last Location
    /**
     * Created in onViewCreated and replaced by each broadcast fix. onStart writes stored
     * coordinates into it, so it must exist before onStart runs.
     */
    private Location lastLocation;

    /**
     * Created in onMapLoaded, so it stays null until the map loads; startRoute refuses to begin
     * while it is null.
     */
    private RouteTracker routeTracker;
    /**
     * Database row of the current route, persisted under ROUTE_ID. A negative value makes
     * accumulatePause and saveRouteToDatabase do nothing.
     */
    private long routeId;
    /**
     * Elapsed recording time in milliseconds with pauses subtracted, worked out when stopping or
     * saving.
     */
    private long routeDuration;
    /**
     * Computed as routeDistance * 3600 / routeDuration. With metres and milliseconds this gives
     * km/h: 5000 over 3,600,000 ms gives 5.
     */
    private float averageSpeed;
    private float maxSpeed;
    private float routeDistance;    // accumulated distance of current route

    private BroadcastReceiver positionReceiver;

    /**
     * Taken from the route-parameters result. While it is true and a route is recording, each fix
     * redraws a straight line to targetLatLng.
     */
    private boolean navigateFromCurrent=false;
    private String navigationMode;            // driving,walking, bicycling
    private DrivingRouteOverlay drivingOverlay=null;
    private WalkingRouteOverlay walkingOverlay=null;
    private RidingRouteOverlay ridingOverlay=null;

    /**
     * Limits the automatic zoom-to-position to the first two fixes when the camera is not
     * following.
     */
    private int autoZoomCount=0;

    /**
     * Destination of the last successful route search. Each route callback clears it first, so a
     * failed search leaves no target.
     */
    private LatLng targetLatLng=null;
    /**
     * Straight line from the current position to targetLatLng; drawRouteLine replaces it and
     * clearOverlays removes it.
     */
    private Polyline routePolyline =null;

    private DatabaseHelper database;
    protected MainActivity5 activity;
    private GeocodeSearch geocodeSearch;
    private RouteSearch routeSearch;
    private String searchText;

    /**
     * Delayed messages hold this handler; MapHandler reaches the fragment only through a weak
     * reference.
     */
    protected final Handler handler = new FragmentMap.MapHandler(this);

    protected AMap map;
    private TextureMapView mapView;
    private OnLocationChangedListener locationListener;
    private MyLocationStyle locationStyle;

    /**
     * Screen size from measureScreen, passed to routeTracker.refresh. Map size comes from
     * measureMap and is given to MarkerManager.
     */
    private int screenWidth,screenHeight;
    private int mapHeight,mapWidth;
    /**
     * Reset to false before each registerPreDrawListener so measureMap records the container size
     * once per registration.
     */
    private boolean sizeMeasured=false;
    /**
     * One-shot listener: it takes itself off the observer on the first pre-draw, then records the
     * map size.
     */
    private final ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            mapContainer.getViewTreeObserver().removeOnPreDrawListener(this);
            // measureMap returns true so the pending frame is still drawn.
            return measureMap();
        }
    };
    private FrameLayout mapContainer;
    private LinearLayout navigateResultLayout;
    private TextView navigateResultText, legResultText;
    private ScrollView settingPanel;
    private TextView zoomButton;
    private CheckBox alignBearingCheckBox, alwaysCenterCheckBox, voiceCheckBox, trafficCheckBox;
    private RadioGroup mapTypeGroup;
    private TableLayout detailsTable;
    private TextView durationText, distanceText, speedText;
    /**
     * Pointer position at ACTION_DOWN; onDragTouch measures each move from it.
     */
    private int touchStartX, touchStartY;
    /**
     * Touch overlay shown only while the settings panel is open; tapping it slides the panel out.
     */
    private View settingToggleView;
    private ImageView compassButton;
    private LinearLayout recordingLayout, markingLayout;
    private ImageView startRecordingButton,stopRecordingButton, settingButton;
    /**
     * True from a map tap until the marker is accepted or cancelled. While set, map taps are
     * ignored and the new marker follows the camera.
     */
    private boolean markingMode =false;

    /**
     * zoomLevel comes from AppUtils.getZoomLevel and baseZoom from AppUtils.baseZoom. routeTracker
     * always gets zoomLevel + 2.
     */
    private int zoomLevel, baseZoom;
    private int routeState; // 0: none, 1: recording, 2: paused
    private int textColor,selectedTextColor, selectedBackgroundColor;
    /**
     * Compass angle after the last animation, used as the start of the next rotation so the
     * compass turns from where it stopped.
     */
    private float currentRotation=0f;
    private View rootView;

    /**
     * Opens the system battery usage screen. canResolveBatterySettings checks that some activity
     * handles it before the dialog is offered.
     */
    private final Intent batterySettingsIntent = new Intent("android.intent.action.POWER_USAGE_SUMMARY");

    /**
     * Holds the fragment through a WeakReference so queued or delayed messages do not keep it
     * reachable. Once the fragment is collected, its messages are logged and dropped.
     */
    private static class MapHandler extends Handler {
        private final WeakReference<FragmentMap> fragmentRef;
        public MapHandler(FragmentMap fragmentMap) {
            fragmentRef = new WeakReference<>(fragmentMap);
        }
        @Override
        public void handleMessage(Message msg) {
            final FragmentMap fragmentMap = fragmentRef.get();
            if (fragmentMap != null) {
                // Forwards to the fragment's own dispatchMessage, which switches on msg.what.
                fragmentMap.dispatchMessage(msg);
            } else {
                Log.e(TAG, "FM: WeakReference is GCed===="+msg.what);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "FMap onStart ---");
        bindSearchView();

        // Reads the shared preferences file in private mode. A missing value gives 0, so with no
        // stored position lastLocation sits at 0,0 with time 0.
        SharedPreferences settings = activity.getSharedPreferences("com.privilia.android.chinahiking.prefs", 0);
        latitude = settings.getFloat("CURRENT_POSITION_LATITUDE", 0);
        longitude = settings.getFloat("CURRENT_POSITION_LONGITUDE", 0);
        // A locationTime of 0 means no known position. The camera is then left alone, and
        // navigateRoute refuses to start from the current position until a fix arrives.
        locationTime = settings.getLong("ROUTE_REVIEW_DAYS", 0);

        lastLocation.setTime(locationTime);
        lastLocation.setLatitude(latitude);
        lastLocation.setLongitude(longitude);

        zoomLevel= AppUtils.getZoomLevel(activity);
        baseZoom=AppUtils.baseZoom;

        // A voice frequency of "0" means voice is off; onCheckedChanged writes "0" when the box is
        // cleared.
        String voiceFrequency=settings.getString("pref_voice_frequency", "0");
        boolean isVoiceOn=!voiceFrequency.equals("0");
        voiceCheckBox.setChecked(isVoiceOn);

        if (map != null ) {
            if (locationTime!=0) {
                // move to current position, NO animation
                CameraUpdate tempZoom = CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 16.0F);
                map.moveCamera(tempZoom);
            }

            // on start after MapReady
            if (mapLoaded && activity.liveStartTime>0){
                restoreRouteOverlays();
            }
        }

        // Restarts the count so showMarkerList only offers the current position after a fresh fix
        // in this start cycle.
        positionCount = 0;
    }

    @Override
    public void onPause() {
        // The position receiver is off while paused, so no fixes reach the map between onPause and
        // onResume.
        super.onPause();
        Log.d(TAG, "FMap onPause---");
        unregisterPositionReceiver();
        mapView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "FMap onResume---");
        registerPositionReceiver();
        mapView.onResume();

        // A panel left open is closed on resume, and the compass it hid is shown again.
        if (settingPanelOpen) {
            compassButton.setVisibility(View.VISIBLE);
            slideOutView(settingPanel);
        }
        // Posts an immediate tick so the duration and distance shown are current at once;
        // updateRecordingTimer then keeps re-posting itself.
        if (routeState == ROUTE_RECORDING_ACTIVE ) {
            handler.sendEmptyMessage(MESSAGE_UPDATE_RECORDING_SUMMARY);
        }

        // The live-broadcast button shows only when the stored begin time is above 10000; it is
        // cleared to 0 when a broadcast is stopped.
        long duration=AppUtils.getLong(activity,"pref_live_broadcast_begin_time",0);
        if (duration > 10000L ){
            rootView.findViewById(R.id.ivLiveBroadcast).setVisibility(View.VISIBLE);
        }else{
            rootView.findViewById(R.id.ivLiveBroadcast).setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        // The map view is destroyed before the fragment view goes away.
        mapView.onDestroy();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops pending search-view retries so bindSearchView does not run after the fragment is
        // destroyed.
        handler.removeMessages(MESSAGE_SEARCH_VIEW_SET);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        Log.d(TAG, "FMap onCreateView---");
        return inflater.inflate(R.layout.fragment_map, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG, "FMap onViewCreated---");

        activity = (MainActivity5)getActivity();
        rootView=view;

        TextureMapView textureMapView = view.findViewById(R.id.map);
        mapView = textureMapView;
        textureMapView.onCreate(savedInstanceState);
        map = textureMapView.getMap();
        if(map != null){
            // onMapLoaded finishes setup: listeners, ui settings, markers and the route tracker.
            map.setOnMapLoadedListener(this);
        }
        mapLoaded=false;
        initLocationStyle();
        geocodeSearch =new GeocodeSearch(activity);// build Geocoder for finding Geocode
        geocodeSearch.setOnGeocodeSearchListener(this);
        routeSearch=new RouteSearch(activity);
        routeSearch.setRouteSearchListener(this);

        activity.hideTabs();
        activity.mapFragment=this;
        database = activity.trackDatabase;
        textColor=activity.resources.getColor(R.color.setting_text_color);
        selectedTextColor=activity.resources.getColor(R.color.setting_selected_text_color);
        selectedBackgroundColor=activity.resources.getColor(R.color.setting_selected_background_color);

        // Restores the persisted route: its row id, begin time, pause start, total pause, distance
        // and max speed.
        routeId= AppUtils.getLong(activity,"ROUTE_ID", -1);
        activity.liveStartTime = AppUtils.getLong(activity, "ROUTE_BEGIN_TIME", 0L);
        activity.liveStopTime = AppUtils.getLong(activity, "PAUSE_FROM_TIME", 0L);
        activity.lastSeenTime = AppUtils.getLong(activity, "PAUSE_DURATION", 0L);
        routeDistance = AppUtils.getFloat(activity, "ROUTE_DISTANCE", 0);
        maxSpeed = AppUtils.getFloat(activity, "MAX_SPEED", 0);

        // A pause start wins over everything. Otherwise no begin time means no route. Example:
        // begin 5000 with pause start 0 gives ROUTE_RECORDING_ACTIVE.
        if (activity.liveStopTime>0) {
            routeState = ROUTE_RECORDING_STOPPED;
        } else if (activity.liveStartTime <=0) {
            routeState = ROUTE_RECORDING_NONE;
        } else {
            routeState = ROUTE_RECORDING_ACTIVE;
        }

        lastLocation =new Location("GPlayLocationService");

        bindViews(view);

        // measureScreen fills screenWidth/Height now. The map size is only known at the first
        // pre-draw, so it is taken later by preDrawListener.
        measureScreen();
        sizeMeasured=false;                 // for measureMap()
        registerPreDrawListener();          // trigger first measureMap()

        // The receiver is only built here; onResume registers it and onPause unregisters it.
        createPositionReceiver();
    }

    @Override
    public void activate(OnLocationChangedListener listener) {
        locationListener = listener;
    }

    @Override
    public void deactivate() {
        locationListener = null;
    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
        // Reverse Geocode
    }

    @Override
    public void onGeocodeSearched(GeocodeResult result, int rCode) {
        // 1000 is the only code treated as success; anything else shows the code in a snackbar.
        if (rCode == 1000) {
            if (result != null && result.getGeocodeAddressList() != null
                    && result.getGeocodeAddressList().size() > 0) {
                final List<GeocodeAddress> geocodes=result.getGeocodeAddressList();
                Log.d(TAG, "address list size:"+geocodes.size());
                // A single match is marked at once. Several matches go to a numbered picker, with
                // entries like "1. <formatted address>".
                if (geocodes.size()==1) {
                    GeocodeAddress address = geocodes.get(0);
                    if (address != null) {
                        Log.d(TAG, "address latlng:" + address.getLatLonPoint());
                        // Geocode coordinates pass through CoordinateConverter before being placed
                        // on the map.
                        LatLng latLng = CoordinateConverter.convert(address.getLatLonPoint());
                        addGeocodeMarker(searchText, latLng);
                        // Hiding the keyboard is posted with a 40 ms delay instead of being done
                        // inline.
                        handler.sendEmptyMessageDelayed(MESSAGE_HIDE_KEYBOARD,40L);
                    }
                } else {
                    String[] addresses=new String[geocodes.size()];
                    for (int i=0; i<geocodes.size();i++){
                        addresses[i]=Integer.toString(i+1)+". "+geocodes.get(i).getFormatAddress();
                    }
                    new AlertDialog.Builder(activity)
                            .setTitle(searchText)
                            .setItems(addresses, (dialog, which)->{
                                GeocodeAddress address = geocodes.get(which);
                                LatLng latLng = CoordinateConverter.convert(address.getLatLonPoint());
                                addGeocodeMarker(searchText, latLng);
                                handler.sendEmptyMessageDelayed(MESSAGE_HIDE_KEYBOARD,40L);
                            })
                            .create()
                            .show();
                }
            } else {
                activity.showSnackbarText("没有查到该地址。");
            }
        } else {
            activity.showSnackbarText("无法查询该地址："+rCode);
        }
    }

    @Override
    public void onBusRouteSearched(BusRouteResult result, int rCode) {
    }

    @Override
    public void onDriveRouteSearched(DriveRouteResult result, int rCode) {
        targetLatLng=null;
        if (rCode == 1000) {
            if (result != null && result.getPaths() != null) {
                if (result.getPaths().size() > 0) {
                    // Only the first path is used; any other paths returned are ignored.
                    final DrivePath drivePath = result.getPaths().get(0);
                    drivingOverlay = new DrivingRouteOverlay(
                            activity, map, drivePath,
                            result.getStartPos(),
                            result.getTargetPos(), null);
                    drivingOverlay.setNodeIconVisible(false);
                    drivingOverlay.addToMap();
                    // Fits the camera to MyApplication.routeBounds with 100 px padding after the
                    // overlay has been added.
                    map.animateCamera(CameraUpdateFactory.newLatLngBounds(MyApplication.routeBounds, 100));

                    // Path distance and duration are truncated to int for showRouteSummary. For
                    // example, 1234.7 becomes 1234.
                    showRouteSummary((int)drivePath.getDistance(),(int)drivePath.getDuration());
                    targetLatLng=new LatLng(result.getTargetPos().getLatitude(), result.getTargetPos().getLongitude());
                } else {
                    activity.showSnackbarText("没有查找到路线。");
                }
            } else {
                activity.showSnackbarText("没有查找到路线。");
            }
        } else {
            activity.showSnackbarText("查找路线失败："+rCode);
        }
    }

    @Override
    public void onWalkRouteSearched(WalkRouteResult result, int rCode) {
        targetLatLng=null;
        if (rCode == 1000) {
            if (result != null && result.getPaths()!= null) {
                if (result.getPaths().size() > 0) {
                    final WalkPath walkPath = result.getPaths().get(0);
                    walkingOverlay = new WalkingRouteOverlay(
                            activity, map, walkPath,
                            result.getStartPos(),
                            result.getTargetPos());
                    walkingOverlay.setNodeIconVisible(false);
                    walkingOverlay.drawOnMap();

                    map.animateCamera(CameraUpdateFactory.newLatLngBounds(MyApplication.routeBounds, 100));
                    showRouteSummary((int)walkPath.getDistance(),(int)walkPath.getDuration());
                    targetLatLng=new LatLng(result.getTargetPos().getLatitude(), result.getTargetPos().getLongitude());
                } else {
                    activity.showSnackbarText("没有查找到路线。");
                }
            } else {
                activity.showSnackbarText("没有查找到路线。");
            }
        } else {
            activity.showSnackbarText("查找路线失败："+rCode);
        }
    }

    @Override
    public void onRideRouteSearched(RideRouteResult result, int rCode) {
        targetLatLng=null;
        if (rCode == 1000) {
            if (result != null && result.getPaths() != null) {
                if (result.getPaths().size() > 0) {
                    final RidePath ridePath = result.getPaths().get(0);
                    ridingOverlay = new RidingRouteOverlay(
                            activity, map, ridePath,
                            result.getStartPos(),
                            result.getTargetPos());
                    ridingOverlay.setNodeIconVisible(false);
                    ridingOverlay.addToMap();
                    map.animateCamera(CameraUpdateFactory.newLatLngBounds(MyApplication.routeBounds, 100));

                    showRouteSummary((int)ridePath.getDistance(),(int)ridePath.getDuration());
                    targetLatLng=new LatLng(result.getTargetPos().getLatitude(), result.getTargetPos().getLongitude());
                } else {
                    activity.showSnackbarText("没有查找到路线。");
                }
            } else {
                activity.showSnackbarText("没有查找到路线。");
            }
        } else {
            activity.showSnackbarText("查找路线失败："+rCode);
        }
    }

    /**
     * Opens route planning with the saved markers. If at least one fix has arrived since onStart,
     * a "current position" bean is first put at index 0. The result returns as
     * REQUEST_CODE_GET_ROUTE_PARAMS.
     */
    protected void showMarkerList() {
        ArrayList<MarkerBean> markers=markerManager.getMarkers();
        MyApplication.markerList=markers;
        // With no saved markers, planning is not opened and a hint is shown instead.
        if (markers!=null && markers.size()>=1) {

            if(positionCount > 0) {
                final MarkerBean markerBean =new MarkerBean(0, lastLocation.getLatitude(), lastLocation.getLongitude(),
                        getString(R.string.current_position),"", 0,0L, false);
                MyApplication.markerList.add(0, markerBean);
            }

            // The latest fix is sent along, so planning can start from where the user is.
            activity.routePlanningIntent.putExtra("com.privilia.android.chinahiking.intentExtraName_position_ao", lastLocation);
            startActivityForResult(activity.routePlanningIntent, REQUEST_CODE_GET_ROUTE_PARAMS);
        } else {
            activity.showSnackbar(R.string.message_no_markers_planning);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "Main:onActivityResult---");
        String name;
        Bundle b=null;
        if (data != null) {
            b=data.getExtras();
        }

        if (requestCode == REQUEST_CODE_RESOLUTION) {
            Log.d(TAG, resultCode == -1 ? "REQUEST_CODE_RESOLUTION ok---" : "REQUEST_CODE_RESOLUTION not ok:"+resultCode);
        } else if (REQUEST_CODE_SAVE_ROUTE == requestCode){  // from SaveRouteInfoActivity
            // Discard deletes the route row and resets all recording state. Save builds a name and
            // then saves.
            if (resultCode == RESULT_DISCARD_ROUTE) {
                Log.d(TAG, "main:route discard.");
                discardRoute();
                clearOverlays();
            } else if (resultCode == RESULT_SAVE_ROUTE) {
                if (b==null) {
                    return;
                }
                name = b.getString("com.privilia.android.chinahiking.intentExtraName_routeName");
                String desc=b.getString("com.privilia.android.chinahiking.intentExtraName_routeDesc");
                int routeType=b.getInt("com.privilia.android.chinahiking.intentExtraName_routeType1");
                // An empty name becomes the begin-from text plus the formatted begin time.
                if ("".equals(name)) {
                    name = getString(R.string.routeNameBeginFrom)+" "
                            + AppUtils.formatDateTime(activity.liveStartTime, 19, false, activity.dateFormat);
                }
                saveRouteFinal(name, desc, routeType);
                clearOverlays();

                activity.logEvent("SaveARoute");
            }
        } else if (REQUEST_CODE_LONGPRESS_ROUTE == requestCode) {    // when User chooses Delete, Rename or Navigate on a marker
            // Delete and rename act on clickedMarker, which was set when the marker was tapped.
            if (resultCode == RESULT_DELETE_MARKER) {
                markerManager.removeMarker(clickedMarker);
            } else if (resultCode == RESULT_RENAME_MARKER) {
                if (b==null) {
                    return;
                }
                name = b.getString("com.privilia.android.chinahiking.intentExtraName_markerName");
                int markerColorId=b.getInt("com.privilia.android.chinahiking.intentExtraName_markerColorId");
                // An empty new name is stored as a single space.
                markerManager.updateMarker(clickedMarker, !"".equals(name) ? name : " ", markerColorId);
            } else if (resultCode == RESULT_NAVIGATE) {     // go navigation
                if (b==null) {
                    return;
                }
                navigationMode = b.getString("com.privilia.android.chinahiking.navigationMode");
                // In trial mode past AppUtils.expiryTime, navigation is replaced by a hint.
                // Otherwise empty start and end strings mean from the current position to
                // clickedMarker.
                if (AppUtils.isTrialMode(activity) && System.currentTimeMillis() > AppUtils.expiryTime) {
                    activity.showSnackbarWithAction(R.string.hint_expired);
                } else {
                    navigateRoute(navigationMode, "", "");
                }
            }
        } else if (REQUEST_CODE_MARKING == requestCode) {  // name of a new marker
            if (newMarker!=null) {
                // A result of 0 means cancel and removes the pending marker. A rename result saves
                // it with its name and colour.
                if (resultCode!=0) { // != Cancel
                    if (resultCode==RESULT_RENAME_MARKER) {
                        if (b == null) {
                            return;
                        }
                        name = b.getString("com.privilia.android.chinahiking.intentExtraName_markerName");
                        int id = b.getInt("com.privilia.android.chinahiking.intentExtraName_markerColorId");
                        // An empty name gets a default built from "Marker " and the current
                        // timestamp.
                        if ("".equals(name)) {
                            name = "Marker " + AppUtils.formatTimestamp(System.currentTimeMillis(), 19);
                        }
                        markerManager.addMarker(newMarker, name, id);
                    }
                } else {    //cancel
                    newMarker.remove();
                }
            }
            // Whatever the result, the marking bar is swapped back for the recording bar.
            setRecordingPanelVisible(false);
        } else if (REQUEST_CODE_GET_ROUTE_PARAMS == requestCode) {
            if (resultCode == RESULT_ROUTE_PARAMS && b!=null) {
                navigateFromCurrent=b.getBoolean("com.privilia.android.chinahiking.navigationFromCurrentLocation");
                String[] params=b.getStringArray("com.privilia.android.chinahiking.navigationParams");
                // Needs exactly five entries; the first four are passed as mode, start, end and
                // avoid points.
                if (params!=null && params.length==5 ) {
                    navigationMode = params[0];
                    navigateRouteWithParams(params[0], params[1], params[2], params[3]);
                }
            }
        }
    }

    /**
     * Looks up every view, wires its listeners and shows the control set that matches routeState.
     * It relies on routeState being set already.
     */
    private void bindViews(View view) {
        mapContainer=view.findViewById(R.id.flMap);
        navigateResultLayout =(LinearLayout)view.findViewById(R.id.llNavigateResult);
        navigateResultText =(TextView)view.findViewById(R.id.tvNavigateResult);
        legResultText =(TextView)view.findViewById(R.id.tvLegResult);

        settingPanel =view.findViewById(R.id.svSetting);

        zoomButton =view.findViewById(R.id.tvShowZoomButton);
        alignBearingCheckBox=view.findViewById(R.id.cbxAlignBearing);
        alwaysCenterCheckBox=view.findViewById(R.id.cbxAlwaysCenter);
        voiceCheckBox=view.findViewById(R.id.cbxVoice);
        mapTypeGroup = view.findViewById(R.id.rgMapType);
        mapTypeGroup.setOnCheckedChangeListener((group,checkedId)->{
            onMapTypeChecked(group,checkedId);
        });
        trafficCheckBox=view.findViewById(R.id.cbxMapModeTraffic);
        trafficCheckBox.setOnCheckedChangeListener((v,isChecked)->{
            onTrafficCheckChanged(v,isChecked);
        });
        view.findViewById(R.id.tvClearMap).setOnClickListener(this);

        zoomButton.setOnClickListener(this);
        alignBearingCheckBox.setOnCheckedChangeListener(this);
        alwaysCenterCheckBox.setOnCheckedChangeListener(this);
        voiceCheckBox.setOnCheckedChangeListener(this);

        settingToggleView = view.findViewById(R.id.vNull);
        settingToggleView.setOnClickListener((v)->onNullViewClick(v));

        // Gesture detection
        final GestureDetector gestureDetector = createGestureDetector();
        // The detector only watches for a left swipe. Returning false leaves the touch to the
        // ScrollView, so the panel still scrolls.
        settingPanel.setOnTouchListener((v,e)->{
            gestureDetector.onTouchEvent(e);
            return false;
        });
        // Makes the navigation result box draggable by finger.
        enableDragOnTouch();

        // The live-broadcast buttons start hidden; onResume decides whether the main one is shown.
        view.findViewById(R.id.ivLiveBroadcast).setVisibility(View.GONE);
        view.findViewById(R.id.ivStopLiveBroadcast).setVisibility(View.GONE);
        view.findViewById(R.id.ivShareLiveBroadcast).setVisibility(View.GONE);
        view.findViewById(R.id.ivLiveBroadcast).setOnClickListener(this);
        view.findViewById(R.id.ivStopLiveBroadcast).setOnClickListener(this);
        view.findViewById(R.id.ivShareLiveBroadcast).setOnClickListener(this);

        detailsTable = view.findViewById(R.id.tlDetails2);
        durationText = view.findViewById(R.id.tvDuration2);
        distanceText = view.findViewById(R.id.tvDistance2);
        speedText = view.findViewById(R.id.tvSpeed2);

        compassButton =view.findViewById(R.id.ivCompass);
        compassButton.setOnClickListener(this);

        recordingLayout = view.findViewById(R.id.llRecording);
        markingLayout = view.findViewById(R.id.llMarking);
        markingLayout.setVisibility(View.GONE);
        startRecordingButton =(ImageView)view.findViewById(R.id.ivStartRecording);
        startRecordingButton.setOnClickListener(this);
        stopRecordingButton =(ImageView)view.findViewById(R.id.ivStopRecording);
        stopRecordingButton.setOnClickListener(this);

        view.findViewById(R.id.ivCancelMarking).setOnClickListener(this);
        view.findViewById(R.id.ivAcceptMarking).setOnClickListener(this);

        settingButton =(ImageView)view.findViewById(R.id.ivSetting);
        settingButton.setOnClickListener(this);

        // Measuring with unspecified specs gives the panel's natural width even though it is not
        // laid out yet.
        settingPanel.measure(0,0);
        settingWidth = settingPanel.getMeasuredWidth();

        // Matches the controls to the restored state. An active route also starts the one-second
        // summary timer.
        switch (routeState) {
            case ROUTE_RECORDING_NONE:
                showIdleControls();
                break;
            case ROUTE_RECORDING_ACTIVE:
                handler.sendEmptyMessage(MESSAGE_UPDATE_RECORDING_SUMMARY);
                showRecordingDetails();
                break;
            case ROUTE_RECORDING_STOPPED:
                showRecordingControls();
                break;
        }
    }

    /**
     * Turns the checked radio id into an AMap map type. An unknown id changes nothing.
     */
    private void onMapTypeChecked(RadioGroup group, int checkedId) {
        int mapType;
        if (checkedId == R.id.rbMapTypeNormal) {
            mapType = AMap.MAP_TYPE_NORMAL;
        } else if (checkedId == R.id.rbMapTypeSatellite) {
            mapType = AMap.MAP_TYPE_SATELLITE;
        } else if (checkedId == R.id.rbMapTypeNight) {
            mapType = AMap.MAP_TYPE_NIGHT;
        } else {
            return;
        }
        applyMapType(mapType);
        AppUtils.putInt(activity, "pref_map_type", mapType);
    }

    private void onTrafficCheckChanged(CompoundButton button, boolean isChecked) {
        trafficEnabled = isChecked;
        AppUtils.putBoolean(activity, "pref_is_traffic", isChecked);
        updateTraffic();
    }

    private void updateTraffic() {
        if (map != null) {
            map.setTrafficEnabled(trafficEnabled);
        }
    }

    private void applyMapType(int newMapType) {
        // Does nothing before the map loads or when the type is unchanged. onMapLoaded sets
        // mapLoaded before checking a radio button, so the listener can apply the stored type.
        if (!mapLoaded) return;
        if (map.getMapType()==newMapType) return;    // no change

        if(newMapType==AMap.MAP_TYPE_NORMAL||newMapType==AMap.MAP_TYPE_SATELLITE||newMapType==AMap.MAP_TYPE_NIGHT){
            map.setMapType(newMapType);

            AppUtils.putInt(activity, "pref_map_type", newMapType);
        }
        // Satellite and night flags are written even for a type outside the three handled ones.
        // satelliteMode is passed to routeTracker on each fix.
        satelliteMode=newMapType==AMap.MAP_TYPE_SATELLITE;
        AppUtils.putBoolean(activity, "pref_is_satellite", satelliteMode);

        nightMode=(newMapType==AMap.MAP_TYPE_NIGHT);
        // Night mode switches the panel, the round buttons and the activity's bottom bar to their
        // night colours.
        settingPanel.setBackgroundResource(nightMode?R.color.setting_background_color_in_night:R.color.setting_background_color);

        int bgId=nightMode ? R.drawable.action_circle_background_night : R.drawable.action_background_selector;
        settingButton.setBackgroundResource(bgId);
        startRecordingButton.setBackgroundResource(bgId);
        stopRecordingButton.setBackgroundResource(bgId);

        activity.setBottomBarColor(nightMode ? R.color.setting_background_color_in_night : android.R.attr.windowBackground);
    }

    /**
     * Moves the view by the finger's offset from the ACTION_DOWN point by rewriting its left and
     * top margins. Returning true consumes the whole gesture.
     */
    private boolean onDragTouch(View view, MotionEvent event) {
        final int x = (int) event.getX();
        final int y = (int) event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchStartX =x;
                touchStartY =y;
                break;
            case MotionEvent.ACTION_MOVE:
                final int deltaX = x - touchStartX;
                final int deltaY = y - touchStartY;

                // The new params keep width and height but carry only left and top margins, with
                // no gravity.
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
                int w=lp.width;
                int h=lp.height;
                FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(w, h);
                int marginL=lp.leftMargin+deltaX;
                int marginT=lp.topMargin+deltaY;
                lp2.setMargins(marginL, marginT, 0, 0);
                view.setLayoutParams(lp2);
                break;
        }
        return true;
    }

    /*
    on map clicked: clear the selected marker, or start marking a new position
    */
    private void onMapClicked(LatLng latLng) {
        Log.d(TAG, "onMapClick()---");
        // Ignored while a new marker is being placed, so a second tap cannot drop a second marker.
        if (markingMode) return;

        // A tap right after selecting a marker only clears the selection. Otherwise marking mode
        // starts, the recording bar gives way to accept and cancel buttons, and a marker is
        // dropped.
        if (selectedMarker != null) {
            selectedMarker = null;
        } else {
            markingMode =true;
            setRecordingPanelVisible(true);
            if (map != null) {
                // Re-centres on the tapped point at the current zoom. From then on the camera
                // listener keeps newMarker at the camera target.
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, map.getCameraPosition().zoom));

                newMarker = map.addMarker(
                        new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromBitmap(activity.markerIcons[0])));
            }
        }
    }

    // rotate the small compass to match the camera bearing
    private void rotateCompass(float toDegree) {
        // The compass turns against the camera bearing: a bearing of 90 gives 270. It animates
        // from currentRotation, and fillAfter keeps the final angle.
        final float toDegree2=360.0f-toDegree;
        RotateAnimation ra = new RotateAnimation(currentRotation, toDegree2, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        ra.setFillAfter(true);
        compassButton.startAnimation(ra);
        currentRotation=toDegree2;
    }

    private void rotateCamera(float toDegree) {
        // Bearing 0 keeps the current target. Any other bearing also re-centres on the last known
        // latitude and longitude.
        if (map != null) {
            final CameraPosition preCameraPosition = map.getCameraPosition();
            CameraPosition.Builder builder;
            if(toDegree==0){
                builder = CameraPosition.builder(preCameraPosition);
            }else{
                builder = CameraPosition.builder(preCameraPosition).target(new LatLng(latitude,longitude));
            }
            CameraPosition cp = builder.bearing(toDegree).build();
            final CameraUpdate newCameraPosition = CameraUpdateFactory.newCameraPosition(cp);
            map.animateCamera(newCameraPosition);
        }
    }

    // disable my-location button when always centering
    private void updateMyLocationButton() {
        // The my-location button is disabled while the camera always follows the position.
        if (uiSettings != null) {
            uiSettings.setMyLocationButtonEnabled(!alwaysCenter);
        }
    }

    /*
     only measure once until sizeMeasured is reset
    */
    private boolean measureMap() {
        // Records the container size only while sizeMeasured is false, so repeated calls within
        // one registration leave it unchanged.
        if (!sizeMeasured) {
            mapHeight = mapContainer.getMeasuredHeight();
            mapWidth = mapContainer.getMeasuredWidth();
            sizeMeasured=true;
            Log.d(TAG, "Measure map:H"+mapHeight+",W"+mapWidth);
        }
        return true;
    }

    private void updateZoomButton() {
        // Shows the toggle as selected or plain and turns AMap's zoom controls on or off to match.
        // Before the map loads, only the button changes.
        zoomButton.setTextColor(zoomButtonVisible ? selectedTextColor : textColor);
        if(zoomButtonVisible) {
            zoomButton.setBackgroundColor(selectedBackgroundColor);
        }else{
            zoomButton.setBackgroundResource(0);
        }

        if( uiSettings !=null) {
            uiSettings.setZoomControlsEnabled(zoomButtonVisible);
        }
    }

    /**
     * Slides a view off the left edge over 400 ms. Closing the settings panel also hides the touch
     * overlay and brings the settings button back.
     */
    private void slideOutView(View v) {
        float density=activity.displayDensity;
        int w;
        w = v.getMeasuredWidth();
        // The offset is the measured width plus 10%, scaled by display density.
        w = (int) AppUtils.scaleByDensity(density, (int)(w*1.1));

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();  //original params
        int l = lp.leftMargin;
        int t = lp.topMargin;
        // Example: a left margin of 0 and w of 300. The view is placed at -300 and the animation
        // starts 300 to the right, so it is drawn at its old place and slides to -300.
        l += w;
        lp = new FrameLayout.LayoutParams(lp.width, lp.height);
        lp.setMargins(-w, t, 0, 0);
        v.setLayoutParams(lp);
        v.setVisibility(View.VISIBLE);

        TranslateAnimation anim = new TranslateAnimation(l, 0, 0, 0);
        anim.setDuration(400L);
        v.setAnimation(anim);
        anim.startNow();

        // Only the settings panel changes panel state; other views just slide away.
        if (v.getId() == R.id.svSetting) {
            settingPanelOpen =false;
            settingToggleView.setVisibility(View.GONE);
            settingButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A tap on the touch overlay closes the open panel and brings the compass back.
     */
    private void onNullViewClick (View v) {
        if (settingPanelOpen) {
            Log.d(TAG, "Press vNull to visible Compass.");
            compassButton.setVisibility(View.VISIBLE);
            slideOutView(settingPanel);
        }
    }

    @TargetApi(3)
    private GestureDetector createGestureDetector() {
        return new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            // Kept per detector. Any exception from it in onFling is logged and swallowed so a bad
            // swipe cannot crash the panel.
            private SwipeDetector swipeDetector=new SwipeDetector();

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                try {
                    if(swipeDetector.isSwipeLeft(e1, e2, velocityX)){
                        Log.d(TAG, "main:setting Swipe left---");
                        slideOutView(settingPanel);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Exception:isSwipeLeft", e);
                }
                // Returning false does not claim the fling.
                return false;
            }
        });
    }

    /**
     * Slides the settings panel in from the left over 300 ms, then shows the touch overlay and
     * hides the settings button.
     */
    private void showSettingsPanel() {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) settingPanel.getLayoutParams();
        // Replaces the margins from slideOutView with plain START gravity, so the panel's resting
        // place is the left edge.
        lp = new FrameLayout.LayoutParams(lp.width, lp.height, Gravity.START);
        settingPanel.setLayoutParams(lp);
        settingPanel.setVisibility(View.VISIBLE);

        TranslateAnimation a = new TranslateAnimation(0-settingWidth, 0, 0, 0);
        a.setDuration(300);
        settingPanel.setAnimation(a);
        settingPanelOpen=true;
        settingToggleView.setVisibility(View.VISIBLE);
        settingButton.setVisibility(View.GONE);
        a.startNow();
    }

    // long click on the map clears it
    private void onMapLongClicked(LatLng latLng) {
        // A long press clears the whole map, just like the clear button.
        clearMap();
    }

    /**
     * Closes the panel if open, resets all markers through markerManager, then removes navigation
     * overlays and result text.
     */
    private void clearMap() {
        if (settingPanelOpen) {
            compassButton.setVisibility(View.VISIBLE);
            slideOutView(settingPanel);
        }

        if(markerManager!=null){
            markerManager.reset();
        }

        clearOverlays();
    }

    private boolean onMarkerClicked(Marker marker) {
        // Records the marker for later delete, rename or navigate. Returning false lets AMap do
        // its default marker handling.
        clickedMarker=marker;
        selectedMarker=marker;
        return false;   // true no popup
    }

    private void onInfoWindowClicked(Marker marker) {
        // Opens the marker actions screen with the title and its MarkerBean id. The choice comes
        // back as REQUEST_CODE_LONGPRESS_ROUTE.
        if(marker.getId()==null){
            Log.e(TAG, "marker tag null---");
            return;
        }
        activity.longPressRouteIntent.putExtra("com.privilia.android.chinahiking.intentExtraName_action", "action_click_infowindow");

        String name=marker.getTitle();
        activity.longPressRouteIntent.putExtra("com.privilia.android.chinahiking.intentExtraName_routeName", name);

        long markerId=markerManager.getMarkerBeanId(marker);
        activity.longPressRouteIntent.putExtra("com.privilia.android.chinahiking.intentExtraName_markerBeanId", markerId);
        startActivityForResult(activity.longPressRouteIntent, REQUEST_CODE_LONGPRESS_ROUTE);
    }

    private void onPolylineClicked(Polyline polyline) {
        Log.d(TAG, "onPolylineClick---");
        if (polyline.getId() != null) {
            String polylineId = polyline.getId();
            Log.d(TAG, "onPolylineClick: " + polylineId);
            activity.showSnackbarText(polylineId);
        }
    }
//----------------Network Request---------------------//
    protected void navigateRouteWithParams(final String navigationMode, String startString, String endString, String avoidString) {
        // Start and end are "lat;lng" strings, and a malformed one becomes null. The avoid string
        // is a flat "lat;lng;lat;lng" list used only for driving.
        final LatLonPoint startPoint=parseLatLonPoint(startString);
        final LatLonPoint destPoint=parseLatLonPoint(endString);
        final RouteSearch.FromAndTo fromAndTo=new RouteSearch.FromAndTo(startPoint, destPoint);
        Log.d(TAG, "navigate from:"+startPoint+", to:"+destPoint);

        // Any mode other than driving, walking or bicycling sends no request. Results arrive in
        // the matching onXxxRouteSearched callback.
        switch (navigationMode) {
            case "driving":
                final RouteSearch.DriveRouteQuery driveQuery = new RouteSearch.DriveRouteQuery(fromAndTo, 5, parseLatLonPoints(avoidString), null,"");
                routeSearch.calculateDriveRouteAsyn(driveQuery);
                break;
            case "walking":
                final RouteSearch.WalkRouteQuery walkQuery = new RouteSearch.WalkRouteQuery(fromAndTo);
                routeSearch.calculateWalkRouteAsyn(walkQuery);
                break;
            case "bicycling":
                final RouteSearch.RideRouteQuery rideQuery = new RouteSearch.RideRouteQuery(fromAndTo);
                routeSearch.calculateRideRouteAsyn(rideQuery);
                break;
        }
    }

    /**
     * Asks for a route between two points. An empty start means the last known position, and an
     * empty end means clickedMarker.
     */
    protected void navigateRoute(String navigationMode, String startString, String endString) {
        LatLonPoint startPoint, destPoint;
        if ("".equals(startString)) {
            // With no fix yet (locationTime 0), a hint is shown and no search is sent.
            if (locationTime==0) {
                activity.showSnackbarText(getString(R.string.no_location2));
                return;
            } else {
                startPoint = new LatLonPoint(latitude, longitude);
            }
        } else {
            startPoint=parseLatLonPoint(startString);
        }

        if ("".equals(endString)) {
            destPoint = new LatLonPoint(clickedMarker.getPosition().latitude, clickedMarker.getPosition().longitude);
        } else {
            destPoint = parseLatLonPoint(endString);
        }

        Log.d(TAG, "navigate from:"+startPoint+", to:"+destPoint);
        RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(startPoint, destPoint);

        switch (navigationMode) {
            case "driving":
                RouteSearch.DriveRouteQuery driveQuery = new RouteSearch.DriveRouteQuery(fromAndTo, 0, null, null,"");
                routeSearch.calculateDriveRouteAsyn(driveQuery);
                break;
            case "walking":
                RouteSearch.WalkRouteQuery walkQuery = new RouteSearch.WalkRouteQuery(fromAndTo);
                routeSearch.calculateWalkRouteAsyn(walkQuery);
                break;
            case "bicycling":
                RouteSearch.RideRouteQuery rideQuery = new RouteSearch.RideRouteQuery(fromAndTo);
                routeSearch.calculateRideRouteAsyn(rideQuery);
                break;
        }
    }
//---------------------Database--------------------------------------//
    private void onStopRecordingClicked() {
        // Stops recording. A route with no stored points is deleted and state reset. Otherwise the
        // pause-free duration and the distance from the stored points are computed, then the route
        // is saved at once or the save screen is opened.
        long now=System.currentTimeMillis();
        long begin=activity.liveStartTime;
        // lastSeenTime holds the total pause time, written through setPauseDuration. Example:
        // begun 600,000 ms ago with 60,000 paused gives 540,000.
        routeDuration = now - begin - activity.lastSeenTime;
        if (routeDuration > 0) {
            averageSpeed= routeDistance * 3600 /routeDuration;
        }

        // No points stored since the begin time means nothing can be saved.
        if (database.countPoints(begin) < 1) {
            activity.logEvent("Save_error_no_points");
            database.deleteRoute(routeId);
            // Runs longer than 5 seconds get the explanatory dialog; shorter ones only a snackbar.
            if (routeDuration > 5000) {
                showNoPointsDialog();
            } else {
                activity.showSnackbarText(getString(R.string.noPoints_saveRouteFailed));
            }

            if(routeTracker!=null) {
                routeTracker.reset();
            }

            resetRouteState();
            // The location service intent is started again after the reset.
            activity.startService(activity.locationServiceIntent);
        } else {
            long end=System.currentTimeMillis();
            long start=activity.liveStartTime;
            // A pause still running is also subtracted. Example: 600,000 elapsed, 60,000 earlier
            // pauses and paused since 60,000 ago gives 480,000.
            routeDuration = end - start - activity.lastSeenTime
                    - (activity.liveStopTime > 0 ? end - activity.liveStopTime : 0);
            // A duration of 1 ms or less stops here with nothing saved and nothing reset.
            if (routeDuration <= 1) {
                return;
            }
            // Distance is recomputed from stored points between start and end, using a speed limit
            // derived from maxSpeed, and element 0 of the result is used.
            routeDistance = database.calculateDistance(start, end, AppUtils.getSpeedLimit(maxSpeed))[0];
            averageSpeed = routeDistance * 3600 / routeDuration;

            // With auto-save on, the route is saved at once under a timestamped name. Otherwise
            // SaveRouteInfoActivity collects name, description and type, and the reply is
            // REQUEST_CODE_SAVE_ROUTE.
            if (AppUtils.getBoolean(activity, "pref_auto_save_route_when_stopped", false)) {
                String name = getString(R.string.routeNameBeginFrom) + " "
                        + AppUtils.formatDateTime(activity.liveStartTime, 16, false, activity.dateFormat);
                saveRouteFinal(name, "", 1101);
                clearOverlays();
                activity.logEvent("SaveARoute");
            } else {
                Intent intent = new Intent(activity, SaveRouteInfoActivity.class);
                intent.putExtra("com.privilia.android.chinahiking.intentExtraName_routeSpeed", averageSpeed);
                intent.putExtra("com.privilia.android.chinahiking.intentExtraName_routeBegin", activity.liveStartTime);
                startActivityForResult(intent, REQUEST_CODE_SAVE_ROUTE);
            }
        }
    }

    /**
     * Deletes the route row, clears the tracker and all persisted route values, then starts the
     * location service intent.
     */
    private void discardRoute() {
        database.deleteRoute(routeId);
        if(routeTracker!=null) {
            routeTracker.reset();
        }
        resetRouteState();
        startRecordingService();
    }

    /**
     * Saves the route and then resets everything, in order. A pause still running is first added
     * to the pause total so the duration leaves it out.
     */
    private void saveRouteFinal(String name, String desc, int type) {
        long end=System.currentTimeMillis();
        long start=activity.liveStartTime;
        accumulatePause(end);
        routeDuration = end - start - activity.lastSeenTime;
        if (routeDuration > 0) {
            averageSpeed= routeDistance * 3600 /routeDuration;
        }
        // The database row is written before the reset, because the reset clears the begin time,
        // distance and max speed it uses.
        saveRouteToDatabase(name, desc, type, start, end);

        if(routeTracker!=null) {
            routeTracker.reset();   // clear data of routeTracker
        }

        resetRouteState();          // update routeState, stop timer
        // Sets MyApplication.routeSaved so other screens can see that a route was stored.
        MyApplication.routeSaved=true;
        startRecordingService();
    }

    /**
     * Explains why nothing was saved, built from five hint strings separated by blank lines.
     */
    private void showNoPointsDialog() {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.noPoints_saveRouteFailed)
                .setMessage("\n"+ getString(R.string.ht31) +"\n\n"+ getString(R.string.ht32)+"\n\n"
                        + getString(R.string.ht331) +"\n\n"+ getString(R.string.ht332)+"\n\n"+ getString(R.string.ht34)+"\n")
                .setPositiveButton(R.string.ok, null)
                .create()
                .show();
    }

    private void saveRouteToDatabase(String name, String desc, int type, long start, long end) {
        // After the call in saveRouteFinal the pause start is already 0, so this second call
        // returns at once.
        accumulatePause(end);

        // Without a route row there is nothing to update, and no success message is shown.
        if (routeId < 0) {
            Log.e(TAG, "Main:saveRouteToDB error: No routeId----");
            return;
        }
        // The point count comes from the content resolver over the start to end time window.
        int pointCount = AppUtils.countLocationsBetween(activity.getContentResolver(), start, end);
        database.saveRoute(routeId, name, desc, type, routeDuration, routeDistance, averageSpeed, maxSpeed, "", end, pointCount);
        Log.d(TAG, "route saved:"+routeId);
        activity.showSnackbarText(getString(R.string.routeSaved));
    }

//---------------------Animation--------------------------------------//
    private void updateCameraBearing() {
        // With rotation off, the camera turns back to north. With rotation on but no bearing in
        // the last fix, nothing changes.
        float toDegree=0;
        if (rotateByBearing) {
            if (!lastLocation.hasBearing()) {
                return;
            } else {
                toDegree=bearing;
            }
        }
        rotateCamera(toDegree);
    }
//---------------------Layout operations--------------------------------------//
    private void measureScreen() {
        //get screen dimentions
        final DisplayMetrics metrics = new DisplayMetrics();
        // Fills screenWidth and screenHeight from the default display's metrics in pixels.
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    }

    /**
     * The result box stays visible while the recording table or the navigation text is visible,
     * and is hidden when neither is.
     */
    private void updateNavigateResultVisibility() {
        int v=(detailsTable.getVisibility()==View.VISIBLE||navigateResultText.getVisibility()==View.VISIBLE)
                ?View.VISIBLE:View.GONE;
        navigateResultLayout.setVisibility(v);
    }
//---------------------Event handler--------------------------------------//
    @Override
    public boolean onQueryTextSubmit(String query) {
        // Surrounding spaces are trimmed before parsing, so " 30.5,114.3 " still reads as
        // coordinates. Returning true marks the submit as handled.
        query=query.trim();
        handleSearchQuery(query);
        activity.hideKeyboard();
        return true;
    }

    /**
     * Returning false leaves text changes to the SearchView's default handling.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    /**
     * Runs once the map is ready. It turns on the location layer, wires map listeners, applies
     * stored preferences, builds the marker manager and route tracker, and redraws a route in
     * progress.
     */
    @Override
    public void onMapLoaded() {
        Log.d(TAG, "onMapLoaded---");
        // Set first, so the map-type radio check below can pass applyMapType's guard.
        mapLoaded=true;

        map.setMyLocationStyle(locationStyle);
        // With locationStyle set and this fragment as the location source, the blue dot follows
        // the broadcast fixes.
        map.setMyLocationEnabled(true);     // blue dot

        setupMapListeners();
        if (locationTime!=0) {
            // move to current position
            CameraUpdate moveZoom = CameraUpdateFactory.newLatLngZoom((new LatLng(latitude,longitude)), 16.0F);
            map.moveCamera(moveZoom);
        }

        //zoom control
        uiSettings =map.getUiSettings();
        // AMap's built-in compass is off because ivCompass is used instead; updateZoomButton then
        // sets the zoom controls from the stored preference.
        uiSettings.setZoomControlsEnabled(true);
        uiSettings.setCompassEnabled(false);                    // disable default compass
        uiSettings.setScrollGesturesEnabled(true);
        uiSettings.setZoomGesturesEnabled(true);
        uiSettings.setTiltGesturesEnabled(true);
        uiSettings.setRotateGesturesEnabled(true);

        zoomButtonVisible=AppUtils.readBoolean(activity, "pref_show_zoom_button",false);
        updateZoomButton();

        alwaysCenter =AppUtils.readBoolean(activity, "pref_always_center",false);
        // setChecked can call onCheckedChanged, which writes the same value back to preferences.
        alwaysCenterCheckBox.setChecked(alwaysCenter);
        updateMyLocationButton();

        trafficEnabled=AppUtils.readBoolean(activity, "pref_is_traffic",false);
        trafficCheckBox.setChecked(trafficEnabled);

        nightMode=AppUtils.readBoolean(activity,"pref_night_mode",false);

        // Selecting the radio button is what applies the stored map type, through
        // onMapTypeChecked. A stored value outside the three types checks nothing.
        int mapType =AppUtils.getInt(activity, "pref_map_type", AMap.MAP_TYPE_NORMAL);
        if (mapType==AMap.MAP_TYPE_NORMAL) {
            mapTypeGroup.check(R.id.rbMapTypeNormal);
        } else if (mapType==AMap.MAP_TYPE_SATELLITE) {
            mapTypeGroup.check(R.id.rbMapTypeSatellite);
        } else if (mapType==AMap.MAP_TYPE_NIGHT) {
                mapTypeGroup.check(R.id.rbMapTypeNight);
        }

        rotateByBearing = AppUtils.readBoolean(activity, "pref_rotate_by_bearing",false);
        alignBearingCheckBox.setChecked(rotateByBearing);
        // Applies the stored bearing mode to the camera at once.
        updateCameraBearing();

        // Needs mapWidth and mapHeight, which measureMap normally records at the first pre-draw
        // before the map finishes loading.
        markerManager=new MarkerManager(activity, database,map, mapWidth,mapHeight);
        markerManager.load();

        routeTracker=new RouteTracker(activity, map);
        routeTracker.setup(activity.distanceFactor, activity.speedUnit, activity.speedUnitLabel);
        // routeTracker is built only here, so startRoute and restoreRouteOverlays depend on the
        // map having loaded.
        routeTracker.setZoomLevel(zoomLevel +2);

        if (activity.liveStartTime >0){
            // restore the ongoing route once the map is loaded
            restoreRouteOverlays();
        }
    }

    private void setupMapListeners() {
        // All map callbacks go to fragment methods, so marker, marking and compass state stay in
        // this class.
        map.setOnPolylineClickListener(polyline -> onPolylineClicked(polyline));
        map.setOnMarkerClickListener(marker -> this.onMarkerClicked(marker));
        map.setOnInfoWindowClickListener(marker -> onInfoWindowClicked(marker));

        map.setInfoWindowAdapter(new AMap.InfoWindowAdapter() {

            @Override
            public View getInfoWindow(Marker marker) {
                // Returning null keeps the default window frame; only its contents come from
                // getInfoContents.
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                String title = marker.getTitle();
                String snippet = marker.getSnippet();
                View infoContent=null;
                // A marker with neither title nor snippet gets null contents. Otherwise the
                // contents are a bold black title and a grey snippet, each added only when not
                // empty.
                if((title != null && !"".equals(title)) || (snippet != null && !"".equals(snippet))){
                    infoContent = new LinearLayout(activity);
                    ((LinearLayout) infoContent).setOrientation(LinearLayout.VERTICAL);
                    if (title != null && !"".equals(title)) {
                        TextView titleTextView = new TextView(activity);
                        titleTextView.setTextColor(Color.BLACK);
                        titleTextView.setTypeface(null, Typeface.BOLD);
                        titleTextView.setText(title);
                        ((LinearLayout) infoContent).addView(titleTextView);
                    }

                    if (snippet != null && !"".equals(snippet)) {
                        TextView snippetTextView = new TextView(activity);
                        snippetTextView.setTextColor(Color.GRAY);
                        snippetTextView.setText(snippet);
                        ((LinearLayout) infoContent).addView(snippetTextView);
                        Log.i(TAG, "---snippet:" + marker.getSnippet());
                    }
                }
                return infoContent;
            }
        });

        map.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                // While marking, the new marker follows every camera move, so panning the map is
                // how the user places it.
                if (markingMode) {
                    if (newMarker != null) {
                        newMarker.setPosition(cameraPosition.target);
                    }
                }
                // The compass only follows the camera while rotate-by-bearing is on.
                if (rotateByBearing) {
                    rotateCompass(cameraPosition.bearing);
                }
            }

            @Override
            public void onCameraChangeFinish(CameraPosition cameraPosition) {
            }
        });

        map.setOnMapClickListener((lng)-> onMapClicked(lng));
        map.setOnMapLongClickListener((lng)->onMapLongClicked(lng));
    }

    /**
     * Text of the form "lat,lng" is shown as a coordinate marker. Anything else goes to the
     * geocoder if the network is up and the trial check passes.
     */
    private void handleSearchQuery(String query) {
        Log.d(TAG, "Query: " + query);
        // Example: "39.9, 116.4" splits into two numbers and is marked directly. "39.9,abc" fails
        // to parse, keeps -9999 for the longitude, and goes to the geocoder.
        String[] latlng=query.split(",");
        double lat=-9999;
        double lng=-9999;
        if (latlng.length==2 ) {
            try {
                lat=Double.parseDouble(latlng[0].trim());
                lng=Double.parseDouble(latlng[1].trim());
            } catch (NumberFormatException nfe) {
                Log.d(TAG, "can't parse 2 digits", nfe);
            }
            if (!(lat==-9999 || lng==-9999)) {
                addCoordinateMarker(query, lat, lng);
                return;
            }
        }
        // With no network, only a hint is shown.
        if (!AppUtils.isNetworkAvailable(activity)) {
            activity.showSnackbarText(getString(R.string.connect_to_interent));
        } else {
            activity.logEvent("Action_search_place");
            // In trial mode after a fixed cutoff time, an expiry hint replaces the search.
            if (AppUtils.isTrialMode(activity) && (System.currentTimeMillis()>AppUtils.dateToMillis(2021,5,1))) {
                activity.showSnackbarWithAction(R.string.hint_expired);
            } else {
                geocodeAddress(query);
            }
        }
    }

    /**
     * The start button starts or resumes recording and, while recording, pauses it. After a start,
     * the battery-saver dialog is offered if the settings screen can be opened.
     */
    private void onStartRecordingClicked() {
        switch (routeState) {
            case ROUTE_RECORDING_NONE:
            case ROUTE_RECORDING_STOPPED:
                startRoute();
                activity.showSnackbarText(getString(R.string.routeRecording));
                if (canResolveBatterySettings()) {
                    showBatterySaverDialog();
                } else {
                    activity.logEvent("NO_BATTERY_INTENT");
                }
                break;
            case ROUTE_RECORDING_ACTIVE:
                pauseRecording();
                activity.showSnackbar(R.string.routePaused);
                break;
        }
    }

    /**
     * Stamps the pause start, persisted through setPauseStart, and stops the timer. Resuming later
     * adds this pause to the total through accumulatePause.
     */
    private void pauseRecording () {
        routeState = ROUTE_RECORDING_STOPPED;
        showRecordingControls();
        handler.removeMessages(MESSAGE_UPDATE_RECORDING_SUMMARY);
        setPauseStart(System.currentTimeMillis());
        startRecordingService();
    }

    /**
     * Returns to no route. The begin time, pause start, pause total, distance and max speed are
     * cleared both in activity fields and in preferences, and the voice counter is zeroed.
     */
    private void resetRouteState() {
        routeState = ROUTE_RECORDING_NONE;
        showIdleControls();
        handler.removeMessages(MESSAGE_UPDATE_RECORDING_SUMMARY);
        setRouteBegin(0);
        setPauseStart(0);
        setPauseDuration(0);
        setRouteDistance(0);
        setMaxSpeed(0);

        routeDuration = 0;
        averageSpeed=0;

        AppUtils.putInt(activity,"pref_voice_speak_times",0);
    }

    private void startRoute() {
        // Before the map loads there is no tracker, so recording cannot start.
        if(routeTracker==null) {
            activity.showSnackbarText("Please load Google Map first.");
            return;
        }

        // A fresh start sets the begin time first, so the route name below uses the new
        // liveStartTime. It then creates and persists a new route row.
        if (routeState == ROUTE_RECORDING_NONE) {
            long begin = System.currentTimeMillis();
            setRouteBegin(begin);
            routeId = database.insertRoute(getString(R.string.routeNameBeginFrom)
                    + AppUtils.formatDateTime(activity.liveStartTime, 16, false, activity.dateFormat));
            AppUtils.putLong(activity,"ROUTE_ID", routeId);

            routeTracker.start(map, baseZoom, zoomLevel +2);
        } else if (routeState == ROUTE_RECORDING_STOPPED) {    //resume
            accumulatePause(System.currentTimeMillis());
        }

        showRecordingDetails();
        // The state turns active before the first tick is posted, because updateRecordingTimer
        // stops when the state is none.
        routeState = ROUTE_RECORDING_ACTIVE;
        handler.sendEmptyMessage(MESSAGE_UPDATE_RECORDING_SUMMARY);
        startRecordingService();
    }
/*
 * adds the pause that ended at stopTime to the accumulated pause duration
 */
    private void accumulatePause(long stopTime) {
        // Needs a route row and an open pause; otherwise the total is left unchanged.
        if (routeId < 0) {
            return;
        }

        long startTime=activity.liveStopTime;
        if(startTime<=0) return;

        database.recordPause(routeId,startTime,stopTime);
        // Example: pause started at 100,000, stopTime 130,000 and previous total 20,000 give a new
        // total of 50,000. The pause start then goes back to 0.
        activity.lastSeenTime+=(stopTime-activity.liveStopTime);
        setPauseDuration(activity.lastSeenTime);

        setPauseStart(0);
    }

    private void geocodeAddress(String name) {
        // Kept for onGeocodeSearched, which uses it as the marker title and dialog title. The
        // query passes an empty city.
        searchText = name;
        final GeocodeQuery query = new GeocodeQuery(name, "");
        geocodeSearch.getFromLocationNameAsyn(query);
    }

    @Override
    public void onClick(View v) {
        // Branches that return handle their view fully. An open settings button and the zoom
        // toggle fall through to close the settings panel.
        int id=v.getId();
        if (id==R.id.ivStartRecording) {
            onStartRecordingClicked();
            return;
        } else if (id==R.id.ivStopRecording) {
            onStopRecordingClicked();
            return;
        } else if (id==R.id.ivSetting) {
            // A closed panel opens and the compass hides. An open one falls through to be slid
            // out.
            if(!settingPanelOpen) {
                compassButton.setVisibility(View.GONE);
                showSettingsPanel();
                return;
            } else {
                compassButton.setVisibility(View.VISIBLE);
            }
        } else if (id == R.id.tvClearMap) {
            Log.d(TAG, "tvClearMap pressed!");
            clearMap();
            return;
        } else if (id==R.id.tvShowZoomButton) {
            Log.d(TAG, "tvShowZoomButton pressed!");
            zoomButtonVisible =zoomButtonVisible ? false : true;
            AppUtils.putBoolean(this.activity,"pref_show_zoom_button", zoomButtonVisible);
            updateZoomButton();
        } else if (id==R.id.ivCancelMarking){
            // Cancel removes the pending marker and restores the recording bar.
            if (markingMode) {
                markingMode =false;
                newMarker.remove();
                setRecordingPanelVisible(false);
            }
            return;
        } else if (id==R.id.ivAcceptMarking) {
            // Accept asks for a name, starting from a timestamped default. The marker is kept or
            // removed when REQUEST_CODE_MARKING comes back.
            if (markingMode) {
                markingMode =false;
                activity.longPressRouteIntent.putExtra("com.privilia.android.chinahiking.intentExtraName_action", "action_new_markername");
                activity.longPressRouteIntent.putExtra("com.privilia.android.chinahiking.intentExtraName_routeName",
                        "Marker " + AppUtils.formatTimestamp(System.currentTimeMillis(), 19));
                startActivityForResult(activity.longPressRouteIntent, REQUEST_CODE_MARKING);
            }
            return;
        } else if(id==R.id.ivLiveBroadcast) {
            // The live button shows or hides the stop and share buttons depending on whether the
            // stop button is currently visible.
            if (rootView.findViewById(R.id.ivStopLiveBroadcast).getVisibility()==View.GONE) {
                rootView.findViewById(R.id.ivStopLiveBroadcast).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.ivShareLiveBroadcast).setVisibility(View.VISIBLE);
                activity.showSnackbar(R.string.hint_now_in_live);
            } else if (rootView.findViewById(R.id.ivStopLiveBroadcast).getVisibility()==View.VISIBLE) {
                rootView.findViewById(R.id.ivStopLiveBroadcast).setVisibility(View.GONE);
                rootView.findViewById(R.id.ivShareLiveBroadcast).setVisibility(View.GONE);
            }
            return;
        } else if(id==R.id.ivStopLiveBroadcast) {
            MainActivity5 ac=activity;
            // The handler is registered before the request is sent. A
            // MESSAGE_LIVE_BROADCAST_RESPONSE reaching it is handled by handleStopLiveResult.
            ac.mapHelper.registerHandler(handler);
            String encryptedId= AppUtils.getString(ac, "pref_live_broadcast_encrypted", "");
            ac.mapHelper.requestLiveBroadcast(0, encryptedId);
            return;
        } else if (id==R.id.ivShareLiveBroadcast) {
            // Sharing hides both buttons and sends the stored broadcast link through a chooser.
            rootView.findViewById(R.id.ivStopLiveBroadcast).setVisibility(View.GONE);
            rootView.findViewById(R.id.ivShareLiveBroadcast).setVisibility(View.GONE);
            String url=AppUtils.getString(activity, "pref_live_broadcast_url", "");
            activity.shareIntent.putExtra(Intent.EXTRA_TEXT,url);
            startActivity(Intent.createChooser(activity.shareIntent,url));
            return;
        } else if (id==R.id.ivCompass) {
            // When bearing rotation is on, the compass spins back to north before the mode is
            // turned off. Flipping the checkbox fires onCheckedChanged, which updates the mode and
            // the camera.
            if(rotateByBearing) {
                rotateCompass(0);
            }
            alignBearingCheckBox.setChecked(!rotateByBearing);
            return;
        } else {
            return;
        }

        slideOutView(settingPanel);
    }

    @TargetApi(26)
    protected void openOfflineMap() {
        Intent intent = new Intent(activity, OfflineMapActivity.class);
        startActivity(intent);
    }

    /**
     * Each box saves its value to preferences. Bearing and centering apply at once; the voice box
     * rewrites the voice frequency preference.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean value) {
        if (compoundButton.getId()==R.id.cbxAlignBearing) {
            rotateByBearing = value;
            Log.d(TAG, "isRotateByBearing:" + rotateByBearing);
            AppUtils.putBoolean(activity, "pref_rotate_by_bearing", rotateByBearing);
            updateCameraBearing();
        } else if (compoundButton.getId()==R.id.cbxAlwaysCenter) {
            alwaysCenter = value;
            Log.d(TAG, "isAlwaysCenter:" + alwaysCenter);
            AppUtils.putBoolean(activity, "pref_always_center", alwaysCenter);
            updateMyLocationButton();
        } else if (compoundButton.getId()==R.id.cbxVoice) {
            // Turning voice on restores the saved old frequency, or "4" if none is stored; turning
            // it off stores "0".
            if (value) {
                String oldVoiceFrequency = AppUtils.getString(activity,"pref_voice_frequency_old","4");
                AppUtils.saveString(activity,"pref_voice_frequency",oldVoiceFrequency);
            } else {
                AppUtils.saveString(activity,"pref_voice_frequency","0");
            }
            // Stores the time and current route distance of the change and zeroes the spoken
            // count.
            AppUtils.putLong(activity,"pref_voice_frequency_setting_time",System.currentTimeMillis());
            AppUtils.putFloat(activity,"pref_voice_frequency_setting_distance",AppUtils.getFloat(activity,"ROUTE_DISTANCE",0));
            AppUtils.putInt(activity,"pref_voice_speak_times",0);    // reset speaked times
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(TAG, "Main:onConfigurationChanged---");
        super.onConfigurationChanged(newConfig);
        // After rotation or resize, the screen is measured again and the map size is re-read at
        // the next pre-draw. An open panel is closed.
        measureScreen();
        sizeMeasured=false;                 // recalculate map size
        registerPreDrawListener();
        if (settingPanelOpen) {
            compassButton.setVisibility(View.VISIBLE);
            slideOutView(settingPanel);
        }
    }

    private void registerPreDrawListener() {
        ViewTreeObserver observer = mapContainer.getViewTreeObserver();
        // Removing before adding keeps a single registration when this runs more than once before
        // a draw.
        observer.removeOnPreDrawListener(preDrawListener);
        observer.addOnPreDrawListener(preDrawListener);
    }

    private void enableDragOnTouch() {
        navigateResultLayout.setOnTouchListener((v,e)->onDragTouch(v,e));
    }

    /**
     * The activity's search view may not exist yet. Until it does, this is retried through
     * MESSAGE_SEARCH_VIEW_SET every 250 ms.
     */
    private void bindSearchView() {
        SearchView sv=activity.searchView;
        if (sv !=null) {
            sv.setOnQueryTextListener(this);
            activity.showMapMenuItems();
            activity.logEvent("MiMap_"+searchRetryCount);
            Log.d(TAG, "FM:setSearchViewListenerAndMenuItemVisibility: "+searchRetryCount);
        } else {
            // The count goes 0 to 19 before posting, so there are at most 20 retries, about 5
            // seconds. After that a failure event is logged.
            if (searchRetryCount++<20){
                handler.sendEmptyMessageDelayed(MESSAGE_SEARCH_VIEW_SET, 250L);
            } else {
                activity.logEvent("MiMap_21");
                Log.e(TAG, "FM:setSearchViewListenerAndMenuItemVisibility: 21");
            }

        }
    }

    /**
     * The counter is raised on every call, so the dialog shows on the first three calls only.
     * Example: a stored 3 becomes 4, and the check returns.
     */
    private void showBatterySaverDialog() {
        int showTurnOffBatterySaver=AppUtils.getInt(activity,"pref_show_turn_off_battery_saver",0);
        AppUtils.putInt(activity,"pref_show_turn_off_battery_saver", showTurnOffBatterySaver+1);
        if (showTurnOffBatterySaver+1>3) return;

        new AlertDialog.Builder(activity)
                .setTitle(R.string.title_run_in_background)
                .setMessage(R.string.hint_turn_off_battery_saver)
                .setPositiveButton(R.string.confirm,(dialog, which)->onBatterySettingsConfirmed(dialog,which))
                .setNegativeButton(R.string.cancel,(dialogInterface,i)->dialogInterface.dismiss())
                .create()
                .show();
    }

    private void onBatterySettingsConfirmed(DialogInterface dialogInterface, int i) {
       startActivity(batterySettingsIntent);
    }

    /**
     * A null component means no activity handles the battery intent, and the dialog is skipped.
     */
    private boolean canResolveBatterySettings() {
        ComponentName cn=batterySettingsIntent.resolveActivity(activity.getPackageManager());
        return cn!=null;
    }
    /**
     * Called from MapHandler on the main thread. Unknown codes are only logged.
     */
    private void dispatchMessage(Message msg) {
        if (msg.what==MESSAGE_SEARCH_VIEW_SET ) {
            bindSearchView();
        } else if (msg.what==MESSAGE_UPDATE_RECORDING_SUMMARY) {
            updateRecordingTimer();
        } else if (msg.what==MESSAGE_NULL_VIEW_PRESSED) {
            slideOutView(settingPanel);
        }else if (msg.what==MESSAGE_CLEAR_LEG_SUMMARY) {
            legResultText.setVisibility(View.GONE);
        } else if (msg.what==MESSAGE_HIDE_KEYBOARD) {
            Log.d(TAG, "hide soft input---");
            activity.hideKeyboard();
        }else if(msg.what==MESSAGE_LIVE_BROADCAST_RESPONSE){
            handleStopLiveResult(msg);
        } else {
            Log.v(TAG, "Unhandled message: " + msg.what);
        }
    }

    private void handleStopLiveResult(Message msg) {
        // An error code of 0 with one record means the broadcast stopped: the buttons are hidden
        // and the stored begin time, number and link are cleared. A count of 0 reports failure.
        // Other counts do nothing.
        ResponseBean responseBean = (ResponseBean) msg.obj;
        if (responseBean.getErrorCode() == 0) {
            switch (responseBean.getRecordsNumber()) {
                case 1:
                    rootView.findViewById(R.id.ivLiveBroadcast).setVisibility(View.GONE);
                    rootView.findViewById(R.id.ivStopLiveBroadcast).setVisibility(View.GONE);
                    rootView.findViewById(R.id.ivShareLiveBroadcast).setVisibility(View.GONE);

                    AppUtils.putLong(activity, "pref_live_broadcast_begin_time", 0);
                    AppUtils.putInt(activity, "pref_live_broadcast_number", 0);
                    AppUtils.putString(activity, "pref_live_broadcast_url", "");
                    activity.showSnackbarText(getString(R.string.succeed_stop_live_broadcast));
                    break;
                case 0:
                    activity.showSnackbarText(getString(R.string.failed_stop_live_broadcast));
                    break;
            }
        }else {
            Log.e(TAG,"Error of stop live broadcast:"+responseBean.getMessage());
            activity.showSnackbarText(responseBean.getMessage());
        }
    }

    /**
     * Sets up the blue-dot style: a custom icon, 1000 ms interval, and an accuracy circle whose
     * stroke and fill share one colour at alpha 232 and alpha 40.
     */
    private void initLocationStyle() {
        locationStyle = new MyLocationStyle();
        locationStyle.myLocationType(6);
        locationStyle.interval(1000L);
        locationStyle.showMyLocation(true);

        locationStyle.myLocationIcon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(
                activity.getResources(),
                R.drawable.location_point)));// Custom location indicator

        int locationColor = Color.argb(232, 155, 204, 253);
        int areaColor = Color.argb(40, 155, 204, 253);
        locationStyle.strokeColor(locationColor);  // accuracy radius around position indicator
        locationStyle.strokeWidth(4);
        locationStyle.radiusFillColor(areaColor);
    }

    /**
     * Moves to the found place and adds a marker with the default icon and colour index 0,
     * registered with markerManager so it is saved.
     */
    private void addGeocodeMarker(String searchText, LatLng latLng) {
        if(map==null) return;

        map.animateCamera(CameraUpdateFactory.newLatLng(latLng));

        final Marker geoMarker = map.addMarker(new MarkerOptions().position(latLng).icon(
                BitmapDescriptorFactory.fromBitmap(activity.markerIcons[0]))
                .title(searchText));
        markerManager.addMarker(geoMarker, searchText, 0);
    }

    // add marker of coordinate to Map
    private void addCoordinateMarker(String searchText, double lat, double lng) {
        // Same as addGeocodeMarker but from parsed numbers, with the raw query text as the marker
        // title.
        if(map==null) return;
        LatLng latLng=new LatLng(lat,lng);
        map.animateCamera(CameraUpdateFactory.newLatLng(latLng));

        final Marker geoMarker = map.addMarker(new MarkerOptions().position(latLng).icon(
                BitmapDescriptorFactory.fromBitmap(activity.markerIcons[0]))
                .title(searchText));
        markerManager.addMarker(geoMarker, searchText, 0);
    }

    /**
     * Parses "lat;lng", for example "30.5;114.3". A part count other than two, or a non-number,
     * gives null.
     */
    private LatLonPoint parseLatLonPoint(String latlng){
        final String[] latlng2=latlng.split(";");
        if(latlng2.length!=2){
            return null;
        }
        LatLonPoint point=null;
        try {
            double lat=Double.parseDouble(latlng2[0]);
            double lng=Double.parseDouble(latlng2[1]);
            point=new LatLonPoint(lat, lng);
        } catch (NumberFormatException e){
            Log.e(TAG, "latlng string NumberFormatException1", e);
        }
        return point;
    }

    /**
     * Parses pairs from a flat list. For example, "1;2;3;4" gives (1,2) and (3,4). An odd number
     * of parts, or any non-number, gives null.
     */
    private ArrayList<LatLonPoint> parseLatLonPoints(String sLatLngs) {
        final String[] latlngs2=sLatLngs.split(";");
        if(latlngs2.length%2!=0){
            return null;
        }

        ArrayList<LatLonPoint> points=new ArrayList<>();
        try {
            for (int i=0;i<latlngs2.length/2; i++) {
                double lat=Double.parseDouble(latlngs2[i*2]);
                double lng=Double.parseDouble(latlngs2[i*2+1]);
                points.add(new LatLonPoint(lat, lng));
            }
        } catch (NumberFormatException e){
            Log.e(TAG, "latlng string NumberFormatException2", e);
            return null;
        }
        return points;
    }
//---------------//---------------------------------------------------------//
    private void registerPositionReceiver() {
        // Listens on the activity's local broadcast manager, so only in-app position broadcasts
        // arrive.
        final IntentFilter positionFilter = new IntentFilter();
        positionFilter.addAction("com.privilia.android.chinahiking.positionDisplay");
        activity.localBroadcastManager.registerReceiver(positionReceiver, positionFilter);
    }

    private void unregisterPositionReceiver(){
        // Must match the registration in onResume; called in onPause.
        activity.localBroadcastManager.unregisterReceiver(positionReceiver);
    }

    private void createPositionReceiver() {
        // Built once in onViewCreated. Each fix updates the position fields, the speed text, the
        // route tracker while recording, the location dot, the camera and the bearing.
        positionReceiver= new BroadcastReceiver() { // update accumulated values kept in SharedPreferences
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com.privilia.android.chinahiking.positionDisplay".equals(intent.getAction())) {
                    positionCount++;

                    lastLocation =intent.getParcelableExtra("com.privilia.android.chinahiking.intentExtraName_position");
                    // The same fix is shared with the activity so other screens see it.
                    activity.lastLocation =lastLocation;  //update lastlocation for other fragments
                    locationTime = lastLocation.getTime();
                    latitude = lastLocation.getLatitude();
                    longitude = lastLocation.getLongitude();
                    // Location speed is in metres per second, so 10 m/s shows as 36 km/h.
                    speedKmh = lastLocation.getSpeed()*3.6f;
                    bearing= lastLocation.getBearing();
                    altitude=(float)lastLocation.getAltitude();

                    // Distance and max speed are re-read from preferences for each fix.
                    routeDistance=AppUtils.getFloat(context,"ROUTE_DISTANCE",0);
                    maxSpeed=AppUtils.getFloat(context,"MAX_SPEED",0);
                    speedText.setText(lastLocation.hasSpeed() ? getString(R.string.message_2_strings,
                            activity.formatSpeedNumber(speedKmh), activity.speedUnitLabel):"-");

                    // The tracker and the navigation line update only while a route is begun and
                    // not paused.
                    if (activity.liveStartTime > 0 && activity.liveStopTime==0) {
                        if (routeTracker==null){
                            Log.e(TAG, "FMAP.onReceive() curentRoute==null!?");
                            activity.logEvent("FMAP_NullRoute");
                        } else {
                            routeTracker.updateLocation(lastLocation, satelliteMode);
                        }

                        if (navigateFromCurrent){
                            if (targetLatLng!=null) {
                                drawRouteLine(new LatLng(latitude, longitude), targetLatLng);
                            }
                        }
                    }

                    // Feeds AMap's location layer; the listener is null between deactivate and
                    // activate.
                    if(locationListener!=null){
                        locationListener.onLocationChanged(lastLocation);
                    }
                    // set camera and heading
                    if (alwaysCenter) {
                        // Following mode re-centres on every fix. Otherwise, if markerManager
                        // reports mode 0, the first two fixes zoom to the position at level 16.
                        map.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(latitude,longitude)));
                    } else {
                        if (markerManager!=null && markerManager.getMode()==0){
                            if (autoZoomCount<2) {
                                map.animateCamera(CameraUpdateFactory.newLatLngZoom((new LatLng(latitude,longitude)), 16.0F));
                                autoZoomCount++;
                            }
                        }
                    }
                    // Fixes without a bearing leave the camera rotation unchanged.
                    if (rotateByBearing) {
                        if (lastLocation.hasBearing()) {
                            rotateCamera(bearing);
                        }
                    }
                }
            }
        };
    }

    /**
     * Keeps only one straight red geodesic line, replacing the one drawn for the previous fix.
     */
    private void drawRouteLine(LatLng start, LatLng end) {
        if(routePolyline!=null) {
            routePolyline.remove();
        }
        routePolyline = map.addPolyline(new PolylineOptions().color(Color.RED).width(6f).geodesic(true));
        List<LatLng> latLngs=new ArrayList<>(2);
        latLngs.add(start);
        latLngs.add(end);
        routePolyline.setPoints(latLngs);
    }

    /**
     * Refreshes duration and distance, then schedules the next tick on the next whole second. It
     * stops once the state is none.
     */
    private void updateRecordingTimer() {
        if (routeState == ROUTE_RECORDING_NONE) return;

        long now = System.currentTimeMillis();
        // Elapsed time leaves out finished pauses but not one still running.
        long time = now - activity.liveStartTime - activity.lastSeenTime;
        // Example: elapsed 12,345 ms gives a delay of 655, so the next tick lands at 13,000.
        long delay = 1000L-time%1000;
        durationText.setText(AppUtils.formatDuration(time));
        distanceText.setText(activity.formatDistance(routeDistance));
        handler.sendEmptyMessageDelayed(MESSAGE_UPDATE_RECORDING_SUMMARY, delay);
    }

    /*
        draw the ongoing route; called on start and on map loaded
    */
    private void restoreRouteOverlays() {
        // Restarts the tracker drawing with the current zoom values. It then sets its elapsed time
        // from the database for the span from the begin time until now, and redraws using the
        // screen size.
        if (database == null) return;

        // draw current route on map
        routeTracker.start(map, baseZoom, zoomLevel + 2);

        routeTracker.setElapsed(database.getDuration(activity.liveStartTime, System.currentTimeMillis()));
        routeTracker.refresh(map, satelliteMode, screenWidth, screenHeight);
    }

    /**
     * true shows the marker accept and cancel bar in place of the recording buttons; false swaps
     * them back.
     */
    private void setRecordingPanelVisible(boolean alt) {
        recordingLayout.setVisibility(alt? View.GONE:View.VISIBLE);
        markingLayout.setVisibility(alt? View.VISIBLE:View.GONE);
    }

    /**
     * Idle: the record icon shows, and the stop button and statistics are hidden.
     */
    private void showIdleControls() {
        startRecordingButton.setImageResource(R.drawable.red_circle_record_2);         // record
        stopRecordingButton.setVisibility(View.GONE);            // save
        detailsTable.setVisibility(View.GONE);              // statistic
        updateNavigateResultVisibility();
    }

    /**
     * Active: the pause icon shows, along with the stop button and the statistics table.
     */
    private void showRecordingDetails() {
        //Change the start_recording drawable to the pause drawable.
        startRecordingButton.setImageResource(R.drawable.ic_pause_grey600_24dp);         // pause
        stopRecordingButton.setImageResource(R.drawable.ic_stop_grey600_24dp);
        stopRecordingButton.setVisibility(View.VISIBLE);            // save
        navigateResultLayout.setVisibility(View.VISIBLE);
        detailsTable.setVisibility(View.VISIBLE);                   // statistic
    }

    /**
     * Paused: the record icon means resume, and stop stays available to save.
     */
    private void showRecordingControls() {
        //Change the pause drawable to the play drawable.
        startRecordingButton.setImageResource(R.drawable.red_circle_record);

        stopRecordingButton.setImageResource(R.drawable.ic_stop_grey600_24dp);
        stopRecordingButton.setVisibility(View.VISIBLE);
    }

    /**
     * Prefixes the summary with a sport label chosen from navigationMode. An unknown mode gets no
     * prefix.
     */
    private void showRouteSummary(int distance, int duration) {
        String sNavigationMode="";
        if ("driving".equals(navigationMode)) {
            sNavigationMode = getString(R.string.sports_type_car) + ": ";
        } else if ("walking".equals(navigationMode)) {
            sNavigationMode = getString(R.string.sports_type_hiking) + ": ";
        } else if ("bicycling".equals(navigationMode)) {
            sNavigationMode = getString(R.string.sports_type_bike) + ": ";
        }
        navigateResultLayout.setVisibility(View.VISIBLE);
        navigateResultText.setVisibility(View.VISIBLE);
        navigateResultText.setText(getString(R.string.message_navigation_result,
                sNavigationMode,
                activity.formatDistance(distance), AppUtils.formatSeconds(duration)));
    }

    /**
     * Hides navigation and leg text, removes the line and whichever route overlay exists, and
     * nulls them so later clears are safe.
     */
    private void clearOverlays() {
        navigateResultText.setVisibility(View.GONE);
        legResultText.setVisibility(View.GONE);
        updateNavigateResultVisibility();

        targetLatLng=null;
        if (routePolyline !=null) {
            routePolyline.remove();
            routePolyline =null;
        }

        if(drivingOverlay !=null) {
            drivingOverlay.removeFromMap();
            drivingOverlay =null;
        }
        if (walkingOverlay != null) {
            walkingOverlay.removeFromMap();
            walkingOverlay =null;
        }
        if (ridingOverlay != null) {
            ridingOverlay.removeFromMap();
            ridingOverlay =null;
        }
    }

    private void startRecordingService() {
        activity.startService(activity.locationServiceIntent);
    }

    /**
     * Setting the begin time also resets the last voice time to it and the last voice distance to
     * 0.
     */
    private void setRouteBegin(long time) {
        activity.liveStartTime=time;
        AppUtils.putLong(activity,"ROUTE_BEGIN_TIME", time);
        AppUtils.putLong(activity,"pref_last_voice_time",time);
        AppUtils.putFloat(activity,"pref_last_voice_distance",0);
    }

    /**
     * Each setter below writes the activity field or local field and its preference key together,
     * so onViewCreated can restore the same values.
     */
    private void setRouteDistance(float distance) {
        routeDistance=distance;
        AppUtils.putFloat(activity,"ROUTE_DISTANCE", distance);
    }

    private void setPauseStart(long time) {
        activity.liveStopTime = time;
        AppUtils.putLong(activity,"PAUSE_FROM_TIME", time);
    }

    private void setPauseDuration(long time) {
        activity.lastSeenTime=time;
        AppUtils.putLong(activity,"PAUSE_DURATION",time);
    }

    private void setMaxSpeed(float speed) {
        maxSpeed=speed;
        AppUtils.putFloat(activity,"MAX_SPEED",speed);
    }

}
