/*
 * Runs the main map screen of a hiking tracker. It records a route through idle, recording and
 * paused states, shows time, distance and speed, and draws saved routes, markers and planned paths
 * on an AMap map. The recording state (begin time, pause start, total pause, distance, maximum
 * speed and route id) is written to preferences by small setters and read back in onCreate, so a
 * re-created activity carries on with a running route. Work that needs the map waits for
 * onMapLoaded, which calls initMap; work that needs the database waits for a handler message
 * posted from onResume. UI messages, including the once-a-second timer, pass through
 * ActivityHandler into handleUiMessage. Child screens report back through onActivityResult by
 * request code, and AMap route and geocode searches report back through this class's listener
 * callbacks.
 */
package com.privilia.android.chinahiking.record;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SearchView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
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
import com.privilia.android.chinahiking.APL;
import com.privilia.android.chinahiking.AdEventListener;
import com.privilia.android.chinahiking.AllAppsActivity;
import com.privilia.android.chinahiking.CloudClient;
import com.privilia.android.chinahiking.FeedbackActivity2;
import com.privilia.android.chinahiking.HelpActivity;
import com.privilia.android.chinahiking.HikingUtils;
import com.privilia.android.chinahiking.LongPressRouteListActivity;
import com.privilia.android.chinahiking.MyApplication;
import com.privilia.android.chinahiking.PayActivity2;
import com.privilia.android.chinahiking.R;
import com.privilia.android.chinahiking.RouteOverlay;
import com.privilia.android.chinahiking.RoutePlanningActivity2;
import com.privilia.android.chinahiking.SendLocationActivity;
import com.privilia.android.chinahiking.SettingsActivity3;
import com.privilia.android.chinahiking.StatActivity2;
import com.privilia.android.chinahiking.TrackDatabase;
import com.privilia.android.chinahiking.bean.MarkerBean;
import com.privilia.android.chinahiking.bean.MyRouteBean;
import com.privilia.android.chinahiking.bean.ResponseBean;
import com.privilia.android.chinahiking.entrance.RouteListActivity;
import com.privilia.android.chinahiking.io.ImportActivity;
import com.privilia.android.chinahiking.io.sync2.SyncAndRestoreActivity;
import com.privilia.android.chinahiking.route.DriveRouteOverlay;
import com.privilia.android.chinahiking.route.RideRouteOverlay;
import com.privilia.android.chinahiking.route.WalkRouteOverlay;
import com.privilia.android.chinahiking.util.LatLngConverter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The activity implements the click, checkbox, location-source, map-load, popup-menu, geocode and
 * route-search interfaces itself. One instance therefore receives clicks from many buttons, which
 * onClick sorts by view id, and also receives the asynchronous AMap search results; the other
 * listeners are small helper classes that are handed this activity.
 */
@SuppressWarnings("deprecation")
public class MainActivity4 extends AppCompatActivity

		implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, LocationSource, AMap.OnMapLoadedListener,
		PopupMenu.OnMenuItemClickListener, GeocodeSearch.OnGeocodeSearchListener, RouteSearch.OnRouteSearchListener {

	/**
	 * msgUpdateTimer has the same value, 11, as msgTick. The delayed message that updateTimer
	 * posts under this name therefore lands in the msgTick case of handleUiMessage and runs
	 * updateTimer again, which is what keeps the display timer looping.
	 */
	private static final int msgUpdateTimer = 11; //定时更新状态（时间等）
	private static final int msgRouteStart = 21;
	private static final int msgRouteStop = 22;
	private static final int msgRoutePause = 23;
	/**
	 * The three values held in recordState; onCreate picks one of them from the persisted pause
	 * start and begin time.
	 */
	private static final int stateIdle = 0; //按钮状态-空闲
	private static final int stateRecording = 1;//按钮状态-记录中
	private static final int statePaused = 2;//按钮状态-暂停中
	/**
	 * Posted to start the display timer and removed to stop it (pauseRecording, resetRouteState,
	 * onStop). Because msgUpdateTimer shares this value, removing msgTick also cancels the pending
	 * re-post from updateTimer.
	 */
	private static final int msgTick = 11;//定时更新
	private static final int msgClearMap = 12;
	private static final int msgFollowRoute = 14;//跟随路线
	/**
	 * Posted with a 40 ms delay after a geocode search with a single match; handleUiMessage
	 * answers it by calling hideKeyboard.
	 */
	static final int msgHideKeyboard = 15;
	private static final int msgHideLegResult = 16;//隐藏路线结果
	private static final int msgCheckService = 17;
	/**
	 * Posted from onResume while database is still null, so that initDatabase runs after onResume
	 * has returned instead of inside it.
	 */
	private static final int msgInitDatabase = 18;

	private final long pollIntervalMs = 10 * 1000;
	private final float defaultZoom = 15f;//预设缩放
	private final float zoomDelta = 3f;

	ScrollView settingsScroll;
	private SearchView searchView;
	private TextView clearMapText, zoomButtonText, settingText, helpText, feedbackText,
			sendLocationText, downloadText, routePlanningText, takePhotoText;
	private TextView navigateResultText;
	private TextView legResultText;
	/**
	 * The marker being placed in marking mode. The cancel button removes it, and request 106
	 * either names and saves it or removes it.
	 */
	Marker editingMarker;
	Marker lastTappedMarker;
	int touchDownY, touchDownX;

	Context context;//ui线程上下文
	private Resources resources;
	private ContentResolver contentResolver;
	private float density;
	private LocationManager locationManager;
	private LocalBroadcastManager localBroadcastManager;
	protected TrackDatabase database;
	public CloudClient broadcaster;

	private CheckBox alignBearingBox;
	private CheckBox alwaysCenterBox;
	private CheckBox voiceBox;
	private TableLayout detailsTable;
	private TableLayout detailsTable2;
	private RadioGroup mapTypeGroup;
	private CheckBox trafficBox, nightModeBox;
	private Button selectAllRoutesBtn, selectAllMarkersBtn;

	private Intent serviceIntent;//后台运行服务
	private Intent settingsIntent;
	private Intent feedbackIntent;
	private Intent helpIntent;
	private Intent sendLocationIntent;
	private Intent saveRouteIntent;
	Intent markerListIntent;
	private Intent routePlanningIntent;
	private Intent shareIntent;

	private UiSettings uiSettings;
	private MyLocationStyle locationStyle;
	/**
	 * The marker the request-105 results act on (delete, rename, navigate); navigateTo also uses
	 * it as the target when no destination string is given.
	 */
	Marker selectedMarker;
	Location lastLocation;
	private LocationSource.OnLocationChangedListener locationListener;
	RouteOverlay routeOverlay;
	private GeocodeSearch geocodeSearch;
	private RouteSearch routeSearch;

	private DecimalFormat oneDecimalFormat; //0.0
	private DecimalFormat wholeFormat;
	private DecimalFormat twoDecimalFormat; //0.00
	DecimalFormat coordFormat;

	private View nullView;
	private ImageView startRecordBtn, stopRecordBtn; //启动记录按钮、完成记录按钮
	private ImageView settingBtn;
	ImageView compassBtn;
	/**
	 * The array position is the colour id stored with each marker. Every caller clamps a colour
	 * outside 0..4 to 0 before indexing, and new markers start with index 0.
	 */
	Bitmap[] markerIcons;
	/**
	 * Polylines that clearRoutePolylines removes; that method always leaves a fresh empty list
	 * behind.
	 */
	private ArrayList<Polyline> routePolylines;
	private ArrayList<Object> extraOverlays;

	TextView gpsTimeText, gpsSpeedText;
	private TextView durationText, distanceText, avgMaxSpeedText;
	TextView altitudeText, latitudeText, longitudeText, longitude2Text;
	private TextView distanceUnitText, durationText2, distanceText2;
	TextView speedText2;

	private RelativeLayout routeMarkerListLayout;
	private LinearLayout detailsLayout;
	private LinearLayout recordingLayout;
	private LinearLayout markingLayout;
	private LinearLayout navigateResultLayout;
	FrameLayout mapContainer;
	private MenuItem searchMenuItem;

	/**
	 * 0 idle, 1 recording, 2 paused. After onCreate, only startRecording, pauseRecording and
	 * resetRouteState assign it.
	 */
	private int recordState; //idle 0, recording 1, paused 2
	private int headerPressedBg, headerBgColor, headerPressedTextColor, headerTextColor;
	/**
	 * Location intervals in seconds, parsed in onResume. The foreground value goes to the location
	 * service while the screen is visible and, multiplied by 1000, to the map's location style.
	 * onPause sends the background value while a route is recording.
	 */
	private int locationIntervalFg, locationIntervalBg;
	private String fgIntervalPref;
	private String bgIntervalPref;
	/**
	 * Photo markers added by addPositionMarker for the current route. The list is created on first
	 * use and emptied by clearMarkers when a route is saved, discarded or stopped without points.
	 */
	private List<Marker> markers;
	int markerCount;
	LatLng lastLatLng;
	String yesterdayLabel;

	private int selectedBgColor, settingTextColor, selectedTextColor;
	private int screenWidth, screenHeight, settingsWidth, minScreenSide;
	int mapHeight;
	int mapWidth;
	/**
	 * Cleared in onCreate and in onConfigurationChanged, each time right before a new
	 * MapMeasureListener is registered on the map container.
	 */
	boolean mapMeasured;
	long lastLocationTime;
	double currentLat; //当前位置
	double currentLng;
	private int lineColor;
	private int routeColorPref;
	float maxSpeedThreshold;
	private String distanceUnitPref;
	String speedUnitPref;
	private String distanceUnitLabel;
	String speedUnitLabel;
	private String arrowMode;
	/**
	 * Multiplier from kilometres to the chosen distance unit, set by loadUnitSettings: 1 for km,
	 * 0.621371 for miles, 0.5399568 for nautical miles. altitudeFactor is 3.28084 for the last two
	 * units and 1 otherwise.
	 */
	float distanceFactor; //单位转换因子
	float altitudeFactor;
	private boolean initialized;
	private boolean yardsAndMiles;
	private String navigationMode;
	private RecordListController routeListController;
	TrackChartController chartHelper;
	private AdView topAdView;
	private AdView bottomAdView;
	private boolean adsEnabled;

	/**
	 * Stays null until onCreate gets it from the MapView. moveCamera, setMapType, showMarker and
	 * applyTrafficMode return early while it is null.
	 */
	protected AMap aMap = null; //高德地图
	private com.privilia.android.chinahiking.record.RouteOverlay followController = null;
	/**
	 * Start of the current route in ms, or 0 when no route is running. setRouteBegin persists it.
	 */
	long routeBeginTime = 0;
	/**
	 * -1 means no route row exists. While it is negative, saveRouteToDB and accumulatePause write
	 * nothing to the database.
	 */
	private long routeId = -1;
	/**
	 * Start of the pause in progress in ms, or 0 while not paused.
	 */
	long pauseFromTime = 0;
	private long routeEndTime;
	private long elapsedTime = 0;
	/**
	 * Total ms of finished pauses. It is subtracted from wall-clock time to give moving time.
	 */
	private long pauseDuration = 0;
	private long liveBroadcastBeginTime = 0;
	/**
	 * Distance in metres. Multiplying by 3600 and dividing by ms gives km/h, which is how avgSpeed
	 * is computed.
	 */
	float routeDistance = 0f;
	private float avgSpeed = 0f;
	float maxSpeed = 0f;
	float lastSpeed = 0f;
	float lastAltitude = 0f;
	float lastBearing = 0f;
	boolean satelliteMode = false;
	boolean trafficEnabled = false;
	boolean settingsOpen = false;
	private boolean alwaysCenter = false;
	private boolean zoomButtonShown = false;
	boolean alignBearing = true;
	/**
	 * Defaults to 18 and is replaced in onStart from the pref. The live route line is drawn 2 px
	 * wider than saved routes.
	 */
	int routeLineWidth = 18;
	int altitudeCalibration = 0;
	protected boolean lngLatAllowed = false;
	boolean nightMode = false;
	/**
	 * Set true when msgFollowRoute starts following a route handed over through MyApplication; the
	 * clear-map action sets it false.
	 */
	boolean followingRoute = false;
	/**
	 * All deferred UI work and timer ticks go through this handler on the main thread.
	 */
	final Handler uiHandler = new ActivityHandler(this);
	private BottomNavigationView.OnNavigationItemSelectedListener navListener = new NavigationItemListener(this);
	private boolean inForeground = false;
	private int selectAllRoutesCount = 0;
	private int selectAllMarkersCount = 0;
	boolean markingMode = false;
	private float mapRotation = 0f;
	/**
	 * Opens the system battery usage screen; hasPowerUsageActivity checks that some app can handle
	 * it.
	 */
	Intent powerUsageIntent = new Intent(Intent.ACTION_POWER_USAGE_SUMMARY);
	private String photoPath;
	String lastSearchAddress;
	private DriveRouteOverlay driveRouteOverlay = null;
	private WalkRouteOverlay walkRouteOverlay = null;
	private RideRouteOverlay rideRouteOverlay = null;
	Polyline navPolyline = null;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("ChinaHiking", "Main:onCreate---");
		setContentView(R.layout.activity_main4);

		Window window = getWindow();
		// Keeps the display on for as long as this window is shown.
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Status bar colouring needs API 21. The translucent-status flag is cleared because the
		// window draws its own status bar background only when that flag is off and the
		// draws-system-bar flag is on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(getResources().getColor(R.color.statusbar_background));
		}

		Toolbar mapToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(mapToolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			getSupportActionBar().setDisplayShowTitleEnabled(false);
		}

		// Records the first launch time once; later launches find a non-zero value and keep it.
		// The no-ads menu item and initDatabase read this value.
		if (HikingUtils.getPrefLong(this, "APP_INSTALL_TIME", 0L) == 0L) {
			HikingUtils.setPrefLong(this, "APP_INSTALL_TIME", System.currentTimeMillis());
		}

		context = this;
		resources = this.getResources();
		contentResolver = getContentResolver();

		density = resources.getDisplayMetrics().density;
		locationManager = ((LocationManager) getSystemService(Context.LOCATION_SERVICE));
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// The client is given uiHandler. handleUiMessage reads message 98 as a ResponseBean for a
		// broadcast request and shows snackbars for codes 198 and 199.
		broadcaster = new CloudClient(this);
		broadcaster.setHandler(uiHandler);

		serviceIntent = new Intent(context, APL.class);
		settingsIntent = new Intent(context, SettingsActivity3.class);
		feedbackIntent = new Intent(context, FeedbackActivity2.class);
		sendLocationIntent = new Intent(context, SendLocationActivity.class);

		helpIntent = new Intent(context, HelpActivity.class);
		saveRouteIntent = new Intent(context, SaveRouteInfoActivity.class);
		markerListIntent = new Intent(context, LongPressRouteListActivity.class);

		routePlanningIntent = new Intent(context, RoutePlanningActivity2.class);

		shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");

		// Formats for the distance and speed strings: whole numbers, one decimal and two decimals,
		// plus six decimals for coordinates in marker snippets.
		wholeFormat = new DecimalFormat("##0");
		oneDecimalFormat = new DecimalFormat("##0.0");
		twoDecimalFormat = new DecimalFormat("##0.00");
		coordFormat = new DecimalFormat("##0.000000");

		yesterdayLabel = getString(R.string.yesterday);

		headerPressedBg = resources.getColor(R.color.headerPressed_bg);
		headerBgColor = resources.getColor(R.color.header_bg);
		headerPressedTextColor = resources.getColor(R.color.headerPressed_text_color);
		headerTextColor = resources.getColor(R.color.header_text_color);
		settingTextColor = resources.getColor(R.color.setting_text_color);
		selectedTextColor = resources.getColor(R.color.setting_selected_text_color);
		selectedBgColor = resources.getColor(R.color.setting_selected_background_color);

		markerIcons = new Bitmap[]{
				BitmapFactory.decodeResource(resources, R.drawable.red_marker_96),
				BitmapFactory.decodeResource(resources, R.drawable.green_marker_96),
				BitmapFactory.decodeResource(resources, R.drawable.blue_marker_96),
				BitmapFactory.decodeResource(resources, R.drawable.orange_marker_96),
				BitmapFactory.decodeResource(resources, R.drawable.cyan_marker_96)
		};

		// Restores a route that was recording when the activity was last destroyed. The setters
		// below write these keys every time the values change.
		routeId = HikingUtils.getPrefLong(this, "ROUTE_ID", -1L);
		routeBeginTime = HikingUtils.getPrefLong(this, "ROUTE_BEGIN_TIME", 0L);
		pauseFromTime = HikingUtils.getPrefLong(this, "PAUSE_FROM_TIME", 0L);
		pauseDuration = HikingUtils.getPrefLong(this, "PAUSE_DURATION", 0L);
		routeDistance = HikingUtils.getPrefFloat(this, "ROUTE_DISTANCE", 0f);
		maxSpeed = HikingUtils.getPrefFloat(this, "MAX_SPEED", 0f);
		// A pause start takes priority over the begin time. With ROUTE_BEGIN_TIME 1000 and
		// PAUSE_FROM_TIME 5000 the state is paused; with only the begin time set it is recording;
		// with both 0 it is idle.
		if (pauseFromTime > 0) recordState = statePaused;
		else if (routeBeginTime > 0) recordState = stateRecording;
		else recordState = stateIdle;

		lngLatAllowed = HikingUtils.getDefaultPrefBoolean(this, "pref_latitude_longitude_allowed", false);
		// A Location with an empty provider name. onResume fills it from the stored coordinates,
		// and it is passed to SendLocationActivity and to route planning.
		lastLocation = new Location("");

		initialized = true;
		Log.d("ChinaHiking", "Main:GP.getPref and init parameters---");

		// The screen size must be known before initViews, which derives minScreenSide from it.
		// restoreViewState runs last because it needs both the views and recordState.
		updateScreenSize();
		initViews();
		initRecordingViews();
		restoreViewState();

		mapMeasured = false;
		registerPreDrawListener();

		// The MapView must receive onCreate with the saved state before getMap is called. If
		// getMap returns null, no load listener is set, so initMap and everything it creates never
		// run.
		MapView mapView = (MapView) findViewById(R.id.map);
		mapView.onCreate(savedInstanceState);
		aMap = mapView.getMap();
		if (aMap != null) {
			aMap.setOnMapLoadedListener(this);
		}
		// Needs aMap, so that the stored map type and traffic choice reach the map.
		restoreMapSettings();

		// Both search objects deliver their results asynchronously to this activity's
		// onGeocodeSearched and on*RouteSearched callbacks.
		geocodeSearch = new GeocodeSearch(this);
		geocodeSearch.setOnGeocodeSearchListener(this);

		routeSearch = new RouteSearch(this);
		routeSearch.setRouteSearchListener(this);

		MobileAds.initialize(this);

		topAdView = findViewById(R.id.bannerAd1);
		bottomAdView = findViewById(R.id.bannerAd2);

		// Both banners load only when HikingUtils.isOldUnpaidInstall returns true; otherwise they
		// are removed from the layout.
		adsEnabled = HikingUtils.isOldUnpaidInstall(this);

		if (adsEnabled) {
			Log.d("ChinaHiking", "Main4: Banner ad---");

			topAdView.setVisibility(View.VISIBLE);
			topAdView.setAdListener(new AdEventListener(this));
			topAdView.loadAd(new AdRequest.Builder().build());

			bottomAdView.setVisibility(View.VISIBLE);
			bottomAdView.setAdListener(new AdEventListener(this));
			bottomAdView.loadAd(new AdRequest.Builder().build());
		} else {
			Log.d("ChinaHiking", "Main4: No banner ad---");

			topAdView.setVisibility(View.GONE);
			bottomAdView.setVisibility(View.GONE);
		}

		// Runs after adsEnabled is known, because the portrait branch shows the top banner only
		// when ads are enabled.
		applyOrientation(resources.getConfiguration().orientation);
	}

	/**
	 * Builds the path DCIM/Camera/<time>.jpg from the image_file_name_format pattern and the
	 * current time, and stores it in photoPath for scanNewPhoto to use after the camera returns.
	 * No file or directory is created here; the returned File only supplies the camera's output
	 * URI through FileProvider.
	 */
	@TargetApi(Build.VERSION_CODES.FROYO)
	private File createPhotoFile() {
		File image = null;
		final SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.image_file_name_format),
				Locale.getDefault());
		String imageFileName = sdf.format(new Date());
		Log.d("ChinaHiking", "photo path:" + imageFileName);
		String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString();
		File storageDir = new File(path + "/Camera");
		image = new File(storageDir, imageFileName + ".jpg");

		photoPath = image.getAbsolutePath();
		Log.d("ChinaHiking", "photo path:" + photoPath);
		return image;
	}

	/**
	 * Removes each photo marker from the map and empties the list, so the next route starts with
	 * none. A null list means no photo has been added yet.
	 */
	private void clearMarkers() {
		if (markers != null) {
			for (int i = 0; i < markers.size(); i++) {
				markers.get(i).remove();
			}
			markers.clear();
		}
	}

	/**
	 * Called after the camera returns a photo. It places a marker at the stored current position,
	 * using the newest gallery JPEG's thumbnail as its icon. Position (0,0) counts as unknown: the
	 * test passes unless both coordinates lie within 0.000001 of zero, so (0, 121.5) is still
	 * marked. Nothing is added when no thumbnail is found or addMarker returns null.
	 */
	private void addPositionMarker() {
		double lat = currentLat, lng = currentLng;
		if (!(Math.abs(lat) < 0.000001)
				|| !(Math.abs(lng) < 0.000001)) {
			//以最近一张照片的缩略图作为标记
			BitmapDescriptor thumb2 = getLastPhotoThumbnail();
			if (thumb2 == null) return;

			Marker marker = aMap.addMarker(new MarkerOptions()
					.position(new LatLng(lat, lng))
					.icon(thumb2));
			if (marker == null) return;

			if (markers == null) {
				markers = new ArrayList<Marker>();
			}
			markers.add(marker);
		}
	}

	/**
	 * Handler for the start button. From idle it starts a route and from paused it resumes; from
	 * recording it pauses. After a start, the battery dialog is offered only when the system
	 * power-usage screen exists; otherwise an analytics event records that it is missing.
	 */
	private void toggleRecording() {
		switch (recordState) {
			case stateIdle:
			case statePaused:
				startRecording();
				showSnackbar(getString(R.string.routeRecording));
				if (hasPowerUsageActivity()) {
					showBatteryDialog();
				} else {
					logEvent("NO_BATTERY_INTENT");
				}
				break;
			case stateRecording:
				pauseRecording();
				showSnackbar(getString(R.string.routePaused));
				break;
		}
	}

	/**
	 * Handler for the stop button. The first elapsedTime and avgSpeed use wall-clock time minus
	 * finished pauses. If the database holds at most one position since the begin time, the route
	 * row is deleted and all state is reset. Otherwise the end time is fixed, and moving time,
	 * distance and average speed are recomputed before the route is saved.
	 */
	private void stopRecording() {
		elapsedTime = System.currentTimeMillis() - routeBeginTime - pauseDuration;
		if (elapsedTime > 0) {
			// Metres times 3600 divided by milliseconds gives km/h: 5000 m in 3600000 ms gives 5.
			avgSpeed = routeDistance * 3600f / (float) elapsedTime;
		}

		if (database.countPositionsSince(routeBeginTime) <= 1) {
			logEvent("Save_error_no_points");
			database.deleteRoute(routeId);

			// Recordings longer than 5 s get the explanatory dialog; shorter ones only get a
			// snackbar.
			if (elapsedTime > 5000) {
				showSaveFailedDialog();
			} else {
				showSnackbar(getString(R.string.noPoints_saveRouteFailed));
			}

			if (routeOverlay != null) {
				routeOverlay.reset();
			}
			clearMarkers();
			resetRouteState();
			if (chartHelper != null) {
				chartHelper.reset();
			}
			// The location service is started again with serviceIntent, just as after a save or a
			// discard.
			startService(serviceIntent);
		} else {
			routeEndTime = System.currentTimeMillis();
			// An open pause also counts as not moving. Begin 0, end 600000, finished pauses 60000
			// and a pause started at 500000 give 600000 - 60000 - 100000 = 440000 ms.
			elapsedTime = routeEndTime - routeBeginTime - pauseDuration
					- (pauseFromTime > 0 ? routeEndTime - pauseFromTime : 0);
			// Returns without saving or resetting when moving time is 1 ms or less; the route
			// keeps its current state.
			if (elapsedTime <= 1) return;
			// The distance is taken again from the positions stored between begin and end. Element
			// 0 of the returned array is used, and the current maximum speed is passed in through
			// HikingUtils.enlarge.
			routeDistance = database.getDistanceAndMaxSpeed(routeBeginTime, routeEndTime,
					HikingUtils.enlarge(maxSpeed))[0];
			avgSpeed = routeDistance * 3600f / (float) elapsedTime;

			// With auto-save on, the route is saved at once under a generated name with type
			// HikingUtils.getRouteIndex(avgSpeed) + 1001. Otherwise SaveRouteInfoActivity opens
			// with the speed and begin time, and its answer arrives in onActivityResult under
			// request 101.
			if (HikingUtils.getDefaultPrefBoolean(context, "pref_auto_save_route_when_stopped", false)) {
				clearRouteState();
				saveRoute(getString(R.string.routeNameBeginFrom) + " " + HikingUtils.formatTimestampRelative(routeBeginTime, 16, false, yesterdayLabel), "",
						HikingUtils.getRouteIndex(avgSpeed) + 1001);
				logEvent("SaveARoute");
			} else {
				saveRouteIntent.putExtra("com.privilia.android.chinahiking.intentExtraName_routeSpeed", avgSpeed);
				saveRouteIntent.putExtra("com.privilia.android.chinahiking.intentExtraName_routeBegin", routeBeginTime);
				startActivityForResult(saveRouteIntent, 101);
			}
		}
	}

	/**
	 * Deletes the route row, the live line and the photo markers, then resets recording state and
	 * restarts the service. It is reached from request 101 with result -2.
	 */
	private void discardRoute() {
		database.deleteRoute(routeId);
		if (routeOverlay != null) {
			routeOverlay.reset();
		}
		clearMarkers();
		resetRouteState();
		startService(serviceIntent);
	}

	/**
	 * Marks the route paused and stops the one-second timer by removing msgTick. The pause start
	 * is persisted so that accumulatePause can later add the gap to pauseDuration.
	 */
	private void pauseRecording() {
		recordState = statePaused;
		showPausedState();

		uiHandler.removeMessages(msgTick);
		setPauseFrom(System.currentTimeMillis());
		// The service keeps running during the pause.
		startService(serviceIntent); //因为可能会锁屏，暂停期间也要继续记录
	}

	/**
	 * Sends a named analytics event through MobclickAgent.
	 */
	void logEvent(String content) {
		MobclickAgent.onEvent(context, content);
	}

	/**
	 * Opens route planning with request 107. When markerCount is positive, the last location is
	 * inserted at position 0 of MyApplication.markers as the start point; onStart resets
	 * markerCount to 0.
	 */
	private void openRoutePlanning() {
		if (markerCount > 0) {
			//将当前位置设置为计算起点
			MyApplication.markers.add(0, new MarkerBean(0L,
					lastLocation.getLatitude(),
					lastLocation.getLongitude(),
					getString(R.string.current_position), "", 0, 0L));
		}

		// Highlights the menu entry. The highlight is cleared the next time the settings panel
		// opens.
		routePlanningText.setBackgroundColor(selectedBgColor);

		startActivityForResult(routePlanningIntent, 107);
	}

	private void startRecording() {
		if (routeOverlay == null) {
			showSnackbar("Please load Google Map first.");
			return;
		}

		if (recordState == stateIdle) { //initialize a new route
			setRouteBegin(System.currentTimeMillis());
			routeId = database.insertRoute(getString(R.string.routeNameBeginFrom) + HikingUtils.formatTimestampRelative(routeBeginTime, 16, false, yesterdayLabel));
			HikingUtils.setPrefLong(this, "ROUTE_ID", routeId);

			routeOverlay.drawLine(aMap, lineColor, routeLineWidth + 2);
		} else if (recordState == statePaused) { //resume from pause
			accumulatePause(System.currentTimeMillis());
		}
		// showRecordingState runs before recordState changes, so its idle check still sees a new
		// route and hides the second longitude field.
		showRecordingState();

		recordState = stateRecording;
		// Starts the timer loop; updateTimer then re-posts itself about once a second.
		uiHandler.sendEmptyMessage(msgTick);

		// The location service is started on every start or resume; onPause later chooses its
		// interval.
		startService(serviceIntent);
	}

	/**
	 * Redraws the in-progress route after a restart. It sets up the live line, fills it with every
	 * stored point from routeBeginTime up to now, and fits the camera to it. It does nothing until
	 * the database exists.
	 */
	private void restoreRouteOverlay() {
		if (database != null) {
			routeOverlay.drawLine(aMap, lineColor, routeLineWidth + 2);
			routeOverlay.setPoints(database.getLatLngs(routeBeginTime,
					System.currentTimeMillis()));
			routeOverlay.fitCamera(aMap, satelliteMode, screenWidth, screenHeight);
		}
	}

	/**
	 * True when some installed activity can handle ACTION_POWER_USAGE_SUMMARY; toggleRecording
	 * checks this before offering the battery dialog.
	 */
	private boolean hasPowerUsageActivity() {
		return powerUsageIntent.resolveActivity(getPackageManager()) != null;
	}

	/**
	 * 从相册中获取最近一张照片生成的图标
	 *
	 * @return usable thumb image
	 */
	@TargetApi(Build.VERSION_CODES.ECLAIR)
	private BitmapDescriptor getLastPhotoThumbnail() {
		BitmapDescriptor thumbBitmap = null;
		Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		// Appends a limit=1 query parameter so the provider returns a single row. With the sort
		// order given, that row is the newest JPEG by date taken, then by id.
		Uri queryUri = uri.buildUpon().appendQueryParameter("limit", "1").build();
		String[] cols = {MediaStore.Images.Media._ID, MediaStore.Images.Media.ORIENTATION,
				MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_TAKEN};
		try (Cursor cur = contentResolver.query(queryUri, cols, "mime_type='image/jpeg' ",
				null, "datetaken DESC,_id DESC")) {
			if (cur != null && cur.moveToFirst()) {
				long imgId = cur.getLong(0);
				int orientation = cur.getInt(1);
				Log.d("ChinaHiking", "---last photo:" + cur.getString(2) + ",orientation:" + orientation);

				// MICRO_KIND is the smallest thumbnail size. The stored orientation is applied
				// with HikingUtils.rotateBitmap so the icon is shown the right way up.
				Bitmap thumb = MediaStore.Images.Thumbnails.getThumbnail(contentResolver,
						imgId, MediaStore.Images.Thumbnails.MICRO_KIND, null);

				Bitmap bmp = HikingUtils.rotateBitmap(thumb, orientation);
				thumbBitmap = BitmapDescriptorFactory.fromBitmap(bmp);
			}
		} catch (SQLException e) {
			Log.e("ChinaHiking", "SQLException:getCurrentPhotoThumbnail", e);
		}
		return thumbBitmap;
	}

	/**
	 * Attaches a MapMeasureListener to the map container's view tree observer. It is called in
	 * onCreate and after each configuration change, each time after mapMeasured has been cleared.
	 */
	private void registerPreDrawListener() {
		mapContainer.getViewTreeObserver().addOnPreDrawListener(new MapMeasureListener(this));
	}

	/**
	 * Reads the stored map options into the fields and the settings panel controls. setChecked and
	 * check notify the listeners set in initViews when a value changes. At this point
	 * locationStyle is still null, so the style call only logs and returns; initMap applies the
	 * same fields once the map has loaded.
	 */
	private void restoreMapSettings() {
		zoomButtonShown = HikingUtils.getPrefBoolean(this, "pref_show_zoom_button", false);
		updateZoomButton();

		alwaysCenter = HikingUtils.getPrefBoolean(this, "pref_always_center", true);
		alwaysCenterBox.setChecked(alwaysCenter);

		alignBearing = HikingUtils.getPrefBoolean(this, "pref_rotate_by_bearing", false);
		alignBearingBox.setChecked(alignBearing);
		setLocationStyleByAlignedAndCentered();

		trafficEnabled = HikingUtils.getPrefBoolean(this, "pref_is_traffic", false);
		trafficBox.setChecked(trafficEnabled);

		nightMode = HikingUtils.getPrefBoolean(this, "pref_night_mode", false);
		nightModeBox.setChecked(nightMode);

		// Stored map type 2 selects satellite; the default 1 and every other value select the
		// normal map.
		if (HikingUtils.getPrefInt(this, "pref_map_type", 1) == 2) {
			mapTypeGroup.check(R.id.rbMapTypeSatellite);
		} else {
			mapTypeGroup.check(R.id.rbMapTypeDefault);
		}
	}

	/**
	 * Screen width and height in pixels. They size the camera fit in drawRoute and
	 * restoreRouteOverlay and are refreshed on rotation.
	 */
	private void updateScreenSize() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
	}

	/**
	 * Returns to idle and zeroes every persisted route value through its setter, so a later
	 * onCreate also restores idle. setRouteBegin(0) retargets chartHelper to track 0. The voice
	 * speak counter pref is set back to 0 as well.
	 */
	private void resetRouteState() {
		recordState = stateIdle;

		showStoppedState();
		uiHandler.removeMessages(msgTick);

		setRouteBegin(0L);
		setPauseFrom(0L);
		setPauseDuration(0L);
		setRouteDistance(0f);
		setMaxSpeed(0f);
		elapsedTime = 0;
		avgSpeed = 0f;

		HikingUtils.setPrefInt(context, "pref_voice_speak_times", 0);
	}

	/**
	 * Passes destroy on to the MapView and both banners, and closes the database if it was opened.
	 * inForeground is cleared, so a late msgCheckService only logs and does not restart the
	 * service.
	 */
	@Override
	public void onDestroy() {
		((MapView) findViewById(R.id.map)).onDestroy();
		super.onDestroy();

		topAdView.destroy();
		bottomAdView.destroy();

		Log.d("ChinaHiking", "Main:onDestroy---");

		inForeground = false;

		if (database != null) {
			database.closeDatabase();
		}
	}

	/**
	 * Hides the soft keyboard for whichever view has focus. With no focused view there is no
	 * window token, so nothing is done.
	 */
	final void hideKeyboard() {
		InputMethodManager inputManager =
				(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		View v = getCurrentFocus();
		if (v == null)
			return;

		inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	/**
	 * Handles rotation without re-creating the activity. Sizes and the details layout are
	 * recomputed, map measuring starts over, and an open settings panel is closed.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.d("ChinaHiking", "Main:onConfigurationChanged---");
		super.onConfigurationChanged(newConfig);
		updateScreenSize();

		applyOrientation(newConfig.orientation);
		mapMeasured = false;
		registerPreDrawListener();

		if (settingsOpen) {
			compassBtn.setVisibility(View.VISIBLE);
			slideInView(settingsScroll);
		}
	}

	/**
	 * Finds the record bar and the marking bar. The marking bar starts hidden, and showMarkingMode
	 * swaps the two.
	 */
	private void initRecordingViews() {
		recordingLayout = findViewById(R.id.llRecording);
		markingLayout = findViewById(R.id.llMarking);
		markingLayout.setVisibility(View.GONE);

		startRecordBtn = findViewById(R.id.ivStartRecording);//开始记录按钮
		startRecordBtn.setOnClickListener(this);
		stopRecordBtn = findViewById(R.id.ivStopRecording);//完成记录按钮
		stopRecordBtn.setOnClickListener(this);

		findViewById(R.id.ivCancelMarking).setOnClickListener(this);
		findViewById(R.id.ivAcceptMarking).setOnClickListener(this);

		settingBtn = findViewById(R.id.ivSetting); //setting button
		settingBtn.setOnClickListener(this);
	}

	/**
	 * Opens the track database. On failure a non-cancelable dialog is shown and nothing else is
	 * set up, so routeListController stays null. On success the install time is matched against
	 * the database and the route and marker lists are built; message 67 waits for
	 * routeListController to become non-null.
	 */
	private void initDatabase() {
		Log.d("ChinaHiking", "Main4: initDatabase --- ");

		boolean exceptionOccurred = false;
		database = new TrackDatabase(this);
		try {
			database.open();
		} catch (SQLException se) {
			logEvent("Exception_openDB_Main4");
			Log.e("ChinaHiking", "Main:DB Exception---");
			AlertDialog alertDialog = new AlertDialog.Builder(context)
					.setTitle(R.string.app_name)
					.setCancelable(false)
					.setMessage("Can't create database in your phone to save positions, the app will exit.")
					.setPositiveButton(R.string.ok,
							new DatabaseErrorClickListener(this)
					).create();
			alertDialog.show();
			exceptionOccurred = true;
		}

		if (!exceptionOccurred) {
			Log.d("ChinaHiking", "Main:DB is ready---");
			long timeA = System.currentTimeMillis();
			long installTime = HikingUtils.getPrefLong(this, "APP_INSTALL_TIME", 0L);
			// With no stored install time, the earliest time in the database is used. A value
			// under 10000 counts as missing and is replaced by the current time.
			if (installTime == 0) {
				long earliestTime = database.getFirstInstallTime();
				if (earliestTime < 10000) {
					earliestTime = timeA;
				}
				HikingUtils.setPrefLong(this, "APP_INSTALL_TIME", earliestTime);
				Log.d("ChinaHiking", "Earliest install time:"
						+ HikingUtils.formatTimestamp(earliestTime, 19));
				database.saveAppInstallTime(timeA);
			} else {
				database.ensureAppInstallTime(installTime);
			}

			routeListController = new RecordListController(this, database);
			routeListController.reloadLists(); //set Lists of route & marker info
			routeListController.restoreMarkerSelection();

			Log.d("ChinaHiking", "Main4:set lists of route&marker:"
					+ (System.currentTimeMillis() - timeA) + "ms");
		}
	}

	/**
	 * Looks up every view used later and wires clicks to onClick and checkbox changes to
	 * onCheckedChanged or to the map-option listeners. It must run before initRecordingViews,
	 * restoreViewState and restoreMapSettings, which use these fields.
	 */
	private void initViews() {
		minScreenSide = (screenWidth < screenHeight) ? screenWidth : screenHeight;

		mapContainer = findViewById(R.id.flMap);

		detailsTable = findViewById(R.id.tlDetails);
		gpsTimeText = findViewById(R.id.tvGpsTime);
		gpsSpeedText = findViewById(R.id.tvGpsSpeed);
		durationText = findViewById(R.id.tvDuration);
		distanceText = findViewById(R.id.tvDistance);
		distanceUnitText = findViewById(R.id.tvDistanceUnit);
		altitudeText = findViewById(R.id.tvAltitude);
		avgMaxSpeedText = findViewById(R.id.tvAvgMaxSpeed);
		latitudeText = findViewById(R.id.tvLatitude);
		longitudeText = findViewById(R.id.tvLongitude);
		longitude2Text = findViewById(R.id.tvLongitude2);
		navigateResultLayout = findViewById(R.id.llNavigateResult);
		navigateResultText = findViewById(R.id.tvNavigateResult);
		legResultText = findViewById(R.id.tvLegResult);
		detailsLayout = findViewById(R.id.llDetails);
		routeMarkerListLayout = findViewById(R.id.rlRouteMarkerList);
		settingsScroll = findViewById(R.id.svSetting);

		clearMapText = findViewById(R.id.tvClearMap);
		settingText = findViewById(R.id.tvSetting);
		helpText = findViewById(R.id.tvHelp);
		feedbackText = findViewById(R.id.tvFeedback);
		sendLocationText = findViewById(R.id.tvSendLocation);
		downloadText = findViewById(R.id.tvDownload);
		routePlanningText = findViewById(R.id.tvRoutePlanning);
		zoomButtonText = findViewById(R.id.tvShowZoomButton);
		takePhotoText = findViewById(R.id.tvTakePhoto);

		alignBearingBox = findViewById(R.id.cbxAlignBearing);
		alwaysCenterBox = findViewById(R.id.cbxAlwaysCenter);
		voiceBox = findViewById(R.id.cbxVoice);
		mapTypeGroup = findViewById(R.id.rgMapType);
		mapTypeGroup.setOnCheckedChangeListener(new MapTypeListener(this));
		trafficBox = findViewById(R.id.cbxMapModeTraffic);
		trafficBox.setOnCheckedChangeListener(new TrafficToggleListener(this));
		nightModeBox = findViewById(R.id.cbxMapModeNight);
		nightModeBox.setOnCheckedChangeListener(new NightModeListener(this));

		clearMapText.setOnClickListener(this);
		settingText.setOnClickListener(this);
		helpText.setOnClickListener(this);
		feedbackText.setOnClickListener(this);
		sendLocationText.setOnClickListener(this);
		downloadText.setOnClickListener(this);
		routePlanningText.setOnClickListener(this);
		zoomButtonText.setOnClickListener(this);
		takePhotoText.setOnClickListener(this);

		alignBearingBox.setOnCheckedChangeListener(this);
		alwaysCenterBox.setOnCheckedChangeListener(this);
		voiceBox.setOnCheckedChangeListener(this);

		nullView = findViewById(R.id.vNull);
		// nullView catches taps outside the open settings panel; slideInSettings shows it and
		// slideInView hides it again.
		nullView.setOnClickListener(new ShowPanelClickListener(this));

		GestureDetector gestureDetector = createGestureDetector();
		// Touches on the settings panel are fed to a GestureDetector built around
		// SwipeGestureListener.
		settingsScroll.setOnTouchListener(new GestureTouchListener(this, gestureDetector));

		bindNavigateResultTouch();

		BottomNavigationView navigation = findViewById(R.id.bottom_navigation);
		navigation.setOnNavigationItemSelectedListener(navListener);
		// Selecting the map item here also fires navListener.
		navigation.setSelectedItemId(R.id.navigation_map);

		// States are matched in order and the first match wins: disabled items are grey, checked
		// items are blue, and the empty set catches every other item as grey.
		int[][] myStateList = new int[][] {new int[]{-android.R.attr.state_enabled}, new int[]{android.R.attr.state_checked}, new int[]{}};
		int[] myColorList = new int[]{0xffb0b0b0, 0xff1072c6, 0xffb0b0b0};
		ColorStateList csl = new ColorStateList(myStateList, myColorList);

		navigation.setItemIconTintList(csl);
		navigation.setItemTextColor(csl);

		findViewById(R.id.tvRouteList).setOnClickListener(this);
		findViewById(R.id.tvMarkerList).setOnClickListener(this);
		findViewById(R.id.btnNavigateMarkers).setOnClickListener(this);
		findViewById(R.id.btnExportMarkers).setOnClickListener(this);
		findViewById(R.id.btnRememberMarkers).setOnClickListener(this);
		findViewById(R.id.btnStat).setOnClickListener(this);

		selectAllRoutesBtn = findViewById(R.id.btnSelectAllRoutes);
		selectAllRoutesBtn.setOnClickListener(this);
		selectAllMarkersBtn = findViewById(R.id.btnSelectAllMarkers);
		selectAllMarkersBtn.setOnClickListener(this);

		findViewById(R.id.chart_zoom_controls).setVisibility(View.GONE);
		findViewById(R.id.llChart).setVisibility(View.GONE);

		findViewById(R.id.bannerAd2).setVisibility(View.VISIBLE);

		findViewById(R.id.ivLiveBroadcast).setVisibility(View.GONE);
		findViewById(R.id.ivStopLiveBroadcast).setVisibility(View.GONE);
		findViewById(R.id.ivShareLiveBroadcast).setVisibility(View.GONE);

		findViewById(R.id.ivLiveBroadcast).setOnClickListener(this);
		findViewById(R.id.ivStopLiveBroadcast).setOnClickListener(this);
		findViewById(R.id.ivShareLiveBroadcast).setOnClickListener(this);

		durationText2 = findViewById(R.id.tvDuration2);
		distanceText2 = findViewById(R.id.tvDistance2);
		speedText2 = findViewById(R.id.tvSpeed2);
		detailsTable2 = findViewById(R.id.tlDetails2);

		compassBtn = findViewById(R.id.ivCompass);
		compassBtn.setOnClickListener(this);
	}

	/**
	 * Runs once the map has loaded. It sets the opening camera, builds the my-location style,
	 * installs the map listeners and UI controls, and creates routeOverlay, which startRecording
	 * requires. If aMap is null the activity finishes instead.
	 */
	private void initMap() {
		if (aMap != null) {
			Log.d("ChinaHiking", "initMap---");
			aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(36.066, 109.731), 1f));

			locationStyle = new MyLocationStyle();
			locationStyle.myLocationType(4);

			// The foreground interval is in seconds: 3 becomes 3000 ms, and 0 or less falls back
			// to 1000 ms.
			locationStyle.interval(locationIntervalFg > 0 ? locationIntervalFg * 1000 : 1000L);
			locationStyle.showMyLocation(true);
			locationStyle.myLocationIcon(BitmapDescriptorFactory.fromBitmap(BitmapFactory
					.decodeResource(resources, R.drawable.location_arrow_48)));
			locationStyle.strokeColor(Color.argb(232, 155, 204, 253));
			locationStyle.strokeWidth(4f);
			locationStyle.radiusFillColor(Color.argb(40, 155, 204, 253));

			aMap.setMyLocationStyle(locationStyle);
			aMap.setMyLocationEnabled(true);

			bindMapListeners();

			HikingUtils.setInfoWindowAdapter(this, aMap, lngLatAllowed);

			uiSettings = aMap.getUiSettings();
			uiSettings.setZoomControlsEnabled(true);
			uiSettings.setCompassEnabled(false);

			uiSettings.setScrollGesturesEnabled(true);
			uiSettings.setZoomGesturesEnabled(true);

			uiSettings.setScaleControlsEnabled(true);
			uiSettings.setZoomControlsEnabled(zoomButtonShown);
			// The my-location button is offered only when the camera is not kept centred on the
			// position.
			uiSettings.setMyLocationButtonEnabled(!alwaysCenter);

			// Now that locationStyle exists, the align and center choices restored in onCreate
			// take effect.
			setLocationStyleByAlignedAndCentered();

			routeOverlay = new RouteOverlay(aMap);
			// This is the live-route overlay; its line is drawn 2 px wider than saved routes.
			routeOverlay.setSpeedFormat(distanceFactor, speedUnitPref, speedUnitLabel);
			routeOverlay.setLineWidth(routeLineWidth + 2);

			if (MyApplication.recordState != RouteSource.NONE) {
				// The follow starts 1 s after map load. MyApplication.recordState is reset to
				// NONE once it is handled.
				uiHandler.sendEmptyMessageDelayed(msgFollowRoute, 1000);
			}

			// Starts the live-route restore, which waits for the database if needed.
			uiHandler.sendEmptyMessage(67);
		} else {
			Log.e("ChinaHiking", "amap = null, app will exit----");
			showSnackbar("Please try again.");
			finish();
		}
	}

	/**
	 * Any exception from the location manager is treated as GPS off, so showGpsDialog prompts the
	 * user.
	 */
	private boolean isGpsEnabled() {
		boolean gps_enabled = false;
		try {
			gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception ex) {
		}
		return gps_enabled;
	}

	/**
	 * Formats milliseconds as HH:MM:SS, always including an hours field. 65000 gives 00:01:05.
	 * 3725000 gives 3725 s, 62 min and 1 h, which reduce to 2 min and 5 s, so 01:02:05. Hours
	 * above 99 print with three digits.
	 */
	private static String formatDuration(long milliseconds) {
		long seconds = milliseconds / 1000;
		long minutes = seconds / 60;
		long hours = minutes / 60;
		minutes -= hours * 60;
		seconds -= 60 * minutes + 3600 * hours;
		String sMins = Long.toString(minutes);
		if (sMins.length() < 2) sMins = "0" + sMins;
		String sSecs = Long.toString(seconds);
		if (sSecs.length() < 2) sSecs = "0" + sSecs;
		String duration = sMins + ":" + sSecs;
		if (hours > 0) {
			String sHours = Long.toString(hours);
			if (sHours.length() < 2) {
				sHours = "0" + sHours;
			}
			duration = sHours + ":" + duration;
		} else {
			duration = "00:" + duration;
		}

		return duration;
	}

	/**
	 * Moves to the stored current position; (0,0) counts as unknown and is skipped. A negative
	 * zoom keeps the present zoom, as moveCamera describes.
	 */
	void centerOnCurrentPosition(float zoom) {
		if (!(Math.abs(currentLat) < 0.000001)
				|| !(Math.abs(currentLng) < 0.000001)) {
			moveCamera(new LatLng(currentLat, currentLng), zoom);
		}
	}

	/**
	 * Shows "mode: distance, duration" for a planned route. The distance arrives in metres and is
	 * formatted in the chosen unit; an unknown navigationMode leaves the prefix empty.
	 */
	private void showRouteResult(int distance, int duration) {
		String mode = "";
		if ("driving".equals(navigationMode)) {
			mode = getString(R.string.drive) + ": ";
		} else if ("walking".equals(navigationMode)) {
			mode = getString(R.string.walk) + ": ";
		} else if ("bicycling".equals(navigationMode)) {
			mode = getString(R.string.bike) + ": ";
		}

		navigateResultLayout.setVisibility(View.VISIBLE);
		navigateResultText.setVisibility(View.VISIBLE);
		navigateResultText.setText(mode + formatDistance((float) distance)
				+ ",  "
				+ HikingUtils.formatDuration(duration));
	}

	/**
	 * Central dispatcher for uiHandler; unknown codes are only logged.
	 */
	private void handleUiMessage(Message msg) {
		switch (msg.what) {
			case msgTick:
				updateTimer();
				break;
			case msgClearMap:
				compassBtn.setVisibility(View.VISIBLE);
				slideInView(settingsScroll);
				break;
			case msgFollowRoute:
				// A local route is followed by selecting it in the route list by its id; a shared
				// route gets a follow overlay that loads itself. In both cases the request is
				// consumed by setting recordState back to NONE.
				if (MyApplication.recordState == RouteSource.LOCAL) {
					if (MyApplication.currentRoute != null) {
						Log.d("ChinaHiking", "Follow local route---");
						routeListController.selectRouteById(MyApplication.currentRoute.getLid());
						followingRoute = true;
					}
				} else if (MyApplication.recordState == RouteSource.SHARED) {
					Log.d("ChinaHiking", "Follow shared route---");
					followController = new com.privilia.android.chinahiking.record.RouteOverlay(context, aMap, database, mapWidth, mapHeight);
					followController.load();

					followingRoute = true;
				}
				MyApplication.recordState = RouteSource.NONE;
				break;
			case msgHideKeyboard:
				Log.d("ChinaHiking", "hide soft input---");
				hideKeyboard();
				break;
			case msgHideLegResult:
				legResultText.setVisibility(View.GONE);
				break;
			case msgCheckService:
				Log.d("ChinaHiking", "Check if location service destroyed? ---");
				String ev2;
				// If the location service reports itself destroyed while the activity is in front,
				// it is restarted with the foreground interval and no event is logged. Otherwise
				// only an analytics event records the state.
				if (MyApplication.locationServiceDestroyed) {
					Log.d("ChinaHiking", "location service_DESTROYED! restart location service at once.");
					if (inForeground) {
						logEvent("Main4_locationOff");
						serviceIntent.putExtra("com.privilia.android.chinahiking.intentExtraName_locationInterval",
								locationIntervalFg);
						startLocationService(serviceIntent);
						return;
					}
					ev2 = "Main4_not_running";
				} else {
					Log.d("ChinaHiking", "location service on. ");
					ev2 = "Main4_locationOn";
				}
				logEvent(ev2);
				break;
			case msgInitDatabase:
				initDatabase();
				break;
			// Case 67 restores the in-progress route once the database is ready. While
			// routeListController is null it retries every 150 ms. Once the controller exists, a
			// recording route gets its line and chart rebuilt from stored points, and an idle
			// route is left alone.
			case 67:
				if (routeListController != null) {
					if (routeBeginTime > 0) {
						restoreRouteOverlay();
						long time1 = System.currentTimeMillis();
						if (chartHelper == null) {
							// Chart distances are metric unless the distance unit pref is "2".
							chartHelper = new TrackChartController(this, routeBeginTime,
									!distanceUnitPref.equals("2"), adsEnabled);
						} else {
							chartHelper.reset();
							chartHelper.setTrackId(routeBeginTime);
						}
						chartHelper.addPoints(database.getTrackLocations(routeBeginTime, System.currentTimeMillis()));
						Log.d("ChinaHiking", "===Main: set chartHelper-2:" + (System.currentTimeMillis() - time1) + "ms");
					}
				} else {
					uiHandler.sendEmptyMessageDelayed(67, 150);
				}
				break;
			case 98:
				handleBroadcastResponse(msg);
				break;
			case 99:
				// Case 99 repeats the request that handleBroadcastResponse schedules after a reply
				// with zero records.
				broadcaster.startLiveBroadcast(0, HikingUtils.getPrefString(context, "pref_live_broadcast_encrypted", ""));
				break;
			case 198:
				showSnackbar(getString(R.string.error_parsing_response));
				break;
			case 199:
				showSnackbar(getString(R.string.network_error));
				break;
			default:
				Log.v("ChinaHiking", "Unhandled message: " + msg.what);
				return;
		}
	}

	/**
	 * Reads the reply to the live-broadcast request. Error code 0 with one record shows success.
	 * Zero records shows a failure message and retries after 3 s through message 99. Any other
	 * count is ignored. A non-zero error code shows the server's message.
	 */
	private void handleBroadcastResponse(Message msg) {
		ResponseBean response = ((ResponseBean) msg.obj);
		String text;
		if (response.getErrorCode() == 0) {
			int n = response.getRecordsNumber();
			if (n == 0) {
				showSnackbar(getString(R.string.failed_stop_live_broadcast));
				uiHandler.sendEmptyMessageDelayed(99, 3000);
				return;
			}
			if (n != 1) {
				return;
			}
			text = getString(R.string.succeed_stop_live_broadcast);
		} else {
			Log.e("ChinaHiking", "Error of stop live broadcast:" + response.getMessage());
			text = response.getMessage();
		}
		showSnackbar(text);
	}

	/**
	 * Moves a panel out to the left. The view gets a negative left margin of 1.1 times its
	 * measured width, scaled through HikingUtils.scale, and is animated over 400 ms from
	 * targetLeft, its old place, to that off-screen margin. For the settings panel it also marks
	 * the panel closed, shows the settings button and hides nullView.
	 */
	void slideInView(View v) {
		int offsetX = (int) HikingUtils.scale(density, (int) (1.1 * v.getMeasuredWidth()));
		FrameLayout.LayoutParams params0 = (FrameLayout.LayoutParams) v.getLayoutParams();

		int targetLeft = params0.leftMargin + offsetX;
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				params0.width, params0.height);
		params.setMargins(-offsetX, params0.topMargin, 0, 0);
		v.setLayoutParams(params);

		v.setVisibility(View.VISIBLE);

		TranslateAnimation translateAnimation =
				new TranslateAnimation(targetLeft, 0, 0, 0);
		translateAnimation.setDuration(400);
		v.setAnimation(translateAnimation);
		translateAnimation.startNow();

		if (v.getId() == R.id.svSetting) {
			settingsOpen = false;
			settingBtn.setVisibility(View.VISIBLE);
			nullView.setVisibility(View.GONE);
		}
	}

	/**
	 * Animates the camera to position. A negative zoom keeps the current zoom, tilt and bearing;
	 * any other zoom also resets tilt and bearing to 0. Does nothing before the map exists.
	 */
	private void moveCamera(LatLng position, float zoom) {
		if (aMap == null) {
			return;
		}

		CameraPosition currentPosition = aMap.getCameraPosition();
		if (zoom < 0) {
			Log.d("ChinaHiking", "moveCamera1---");
			aMap.animateCamera(CameraUpdateFactory.newCameraPosition(
					new CameraPosition(position, currentPosition.zoom,
							currentPosition.tilt, currentPosition.bearing)));
		} else {
			Log.d("ChinaHiking", "moveCamera2：" + zoom);
			aMap.animateCamera(CameraUpdateFactory.newCameraPosition(
					new CameraPosition(position, zoom, 0, 0)));
		}
	}

	/**
	 * Replaces any earlier navigation line with a red, 6 px geodesic segment between two points;
	 * clearRouteState removes it.
	 */
	void drawNavigationLine(LatLng latlng0, LatLng latlng1) {
		if (navPolyline != null) {
			navPolyline.remove();
		}
		navPolyline = aMap.addPolyline(new PolylineOptions().color
				(Color.RED).width(6).geodesic(true));
		ArrayList<LatLng> points = new ArrayList<LatLng>(2);
		points.add(latlng0);
		points.add(latlng1);
		navPolyline.setPoints(points);
	}

	/**
	 * Applies the name, colour and time chosen for the marker being placed. Colour ids outside
	 * 0..4 fall back to 0, and a null title keeps the old one. The snippet is the relative time
	 * followed by the formatted coordinates.
	 */
	private void updateEditingMarker(String markerTitle, int markerColor, long makeTime) {
		if (editingMarker == null) return;

		if (markerColor < 0 || markerColor >= markerIcons.length) {
			markerColor = 0;
		}
		editingMarker.setIcon(BitmapDescriptorFactory.fromBitmap(markerIcons[markerColor]));
		if (markerTitle != null) {
			editingMarker.setTitle(markerTitle.trim());
		}
		editingMarker.setSnippet(HikingUtils
				.formatTimestampRelative(makeTime, 16, true, yesterdayLabel)
				+ HikingUtils.formatLatLng(coordFormat, editingMarker.getPosition(), lngLatAllowed));
	}

	/**
	 * Add marker at user-specified location
	 *
	 * @param markerTitle title of the marker
	 * @param latlng
	 */
	void addMarkerAt(String markerTitle, LatLng latlng) {
		if (aMap == null) {
			return;
		} else {
			// The camera pans to the place before the marker is added.
			aMap.animateCamera(CameraUpdateFactory.newLatLng(latlng));
		}

		long time = System.currentTimeMillis();
		Marker mk = aMap.addMarker(new MarkerOptions().position(latlng)
				.icon(BitmapDescriptorFactory.fromBitmap(markerIcons[0]))
				.snippet(HikingUtils.formatTimestampRelative(time, 16,
						true, yesterdayLabel)
						+ HikingUtils.formatLatLng(coordFormat, latlng, lngLatAllowed)));
		mk.setTitle(markerTitle);
		// Hands the new red marker to the route list controller with colour 0 and its creation
		// time. routeListController must exist, which requires the database.
		routeListController.onMarkerSaved(mk, markerTitle, 0, time);
	}

	/**
	 * saveRouteToDB runs first because resetRouteState zeroes the begin time, distance and speeds
	 * it writes. Afterwards the live line, photo markers and chart are cleared, the new route is
	 * added to the list, MyApplication.routesChanged is raised, and the location service is
	 * started again.
	 */
	private void saveRoute(String routeName, String routeDesc, int routeType) {
		saveRouteToDB(routeName, routeDesc, routeType, routeBeginTime, routeEndTime);
		if (routeOverlay != null) {
			routeOverlay.reset();
		}
		clearMarkers();
		resetRouteState();
		routeListController.addLatestRoute();
		if (chartHelper != null) {
			chartHelper.reset();
		}

		MyApplication.routesChanged = true;
		startService(serviceIntent);
	}

	/**
	 * Database update work
	 *
	 * @param routeName
	 * @param originalDesc
	 *        original description
	 * @param routeType
	 * @param beginTime 路线起始时间戳（ms）
	 * @param endTime   路线终止时间戳
	 */
	private void saveRouteToDB(String routeName, String originalDesc,
			int routeType, long beginTime, long endTime) {
		// An open pause is closed at endTime first, which adds a pause row and its length to
		// pauseDuration.
		accumulatePause(endTime);
		if (routeId >= 0) {
			// Counts the photos taken between begin and end for the route record.
			int photoCount = HikingUtils.getPhotoNumbers(contentResolver, beginTime, endTime);
			database.saveRoute(routeId, routeName, originalDesc, routeType, elapsedTime,
					routeDistance, avgSpeed, maxSpeed,
					"", endTime, photoCount);
			Log.d("ChinaHiking", "route saved:" + routeId);
			showSnackbar(getString(R.string.routeSaved));
		} else {
			Log.e("ChinaHiking", "Main:saveRouteToDB error: No routeId----");
		}
	}

	/**
	 * Marking mode shows only the accept and cancel bar; leaving it brings back the record bar.
	 */
	void showMarkingMode(boolean markingMode) {
		recordingLayout.setVisibility(markingMode ? View.GONE : View.VISIBLE);
		markingLayout.setVisibility(markingMode ? View.VISIBLE : View.GONE);
	}

	/**
	 * Reads the unit prefs (distance 1 km, 2 miles, 3 nautical miles; speed 2 means pace, any
	 * other value a rate) and sets the factors and labels. It is called from onStart, so unit
	 * changes made in settings apply on return. Creating chartHelper reads distanceUnitPref, so
	 * this must run first.
	 */
	private void loadUnitSettings() {
		distanceUnitPref = HikingUtils.getDefaultPrefString(this, "pref_distance_unit", "1");
		speedUnitPref = HikingUtils.getDefaultPrefString(this, "pref_speed_unit", "1");
		yardsAndMiles = HikingUtils.getDefaultPrefBoolean(this, "pref_yards_and_miles", false);
		Log.d("ChinaHiking", "Main:DistanceUnitValue=" + distanceUnitPref
				+ ", SpeedUnitValue=" + speedUnitPref);

		//单位变换，1 千米， 2 英里（公里数*0.6214），3 海里（公里数*0.5400）
		distanceFactor = 1f;
		altitudeFactor = 1f;
		distanceUnitLabel = "km";
		if ("2".equals(distanceUnitPref)) {
			distanceFactor = 0.621371f;
			altitudeFactor = 3.28084f;
			distanceUnitLabel = "mi";
		} else if ("3".equals(distanceUnitPref)) {
			distanceFactor = 0.5399568f;
			altitudeFactor = 3.28084f;
			distanceUnitLabel = "nm";
		}

		if ("2".equals(speedUnitPref)) {
			speedUnitLabel = "min/km";

			if ("2".equals(distanceUnitPref)) {
				speedUnitLabel = "min/mi";
			} else if ("3".equals(distanceUnitPref)) {
				speedUnitLabel = "min/nm";
			}
		} else {
			speedUnitLabel = "km/h";
			if ("2".equals(distanceUnitPref)) {
				speedUnitLabel = "mi/h";
			} else if ("3".equals(distanceUnitPref)) {
				speedUnitLabel = "knot";
			}
		}

		distanceUnitText.setText(distanceUnitLabel);

		((TextView) findViewById(R.id.tvSpeedUnit1)).setText(speedUnitLabel);
		((TextView) findViewById(R.id.tvSpeedUnit2)).setText(speedUnitLabel);

		// Altitude is shown in metres only for kilometre units; every other value shows feet.
		if ("1".equals(distanceUnitPref)) {
			((TextView) findViewById(R.id.tvAltitudeUnit)).setText("m");
		} else {
			((TextView) findViewById(R.id.tvAltitudeUnit)).setText("ft");
		}
	}

	/**
	 * Format distance in the chosen unit
	 *
	 * @param distance in metres
	 *
	 * @return String eg. "2.00km"
	 */
	private String formatDistance(float distance) {
		String distanceText_local = "";
		if ("1".equals(distanceUnitPref)) {
			// Metric: 850 gives 850m, 2340 gives 2.34km and 12345 gives 12.3km.
			if (distance < 1000) {
				distanceText_local = wholeFormat.format(distance) + "m";
			} else {
				if (distance < 10000) {
					distanceText_local = twoDecimalFormat.format(distance / 1000f) + "km";
				} else {
					distanceText_local = oneDecimalFormat.format(distance / 1000f) + "km";
				}
			}
		} else if ("2".equals(distanceUnitPref)) {
			// With yards enabled, distances under one mile (1609.34 m) show yards, so 1000 m gives
			// 1094yds. Longer distances use miles, with two decimals below 10 miles.
			if (yardsAndMiles) {
				if (distance < 1609.34f) {
					distanceText_local = wholeFormat.format(distance * 1.0936133f) + "yds";
				} else {
					if (distance < 16093.4f) {
						distanceText_local = twoDecimalFormat.format(distance / 1000f * 0.621371f) + "mi";
					} else {
						distanceText_local = oneDecimalFormat.format(distance / 1000f * 0.621371f) + "mi";
					}
				}
			} else {
				// 5000 m gives 5 × 0.621371 = 3.106855, printed as 3.11mi.
				if (distance < 16093.4f) {
					distanceText_local = twoDecimalFormat.format(distance / 1000f * 0.621371f) + "mi";
				} else {
					distanceText_local = oneDecimalFormat.format(distance / 1000f * 0.621371f) + "mi";
				}
			}
		} else if ("3".equals(distanceUnitPref)) {
			// 18520 m is the switch point; shorter distances get two decimals and longer ones one.
			if (distance < 18520f) {
				distanceText_local = twoDecimalFormat.format(distance / 1000f * 0.5399568f) + "nm";
			} else {
				distanceText_local = oneDecimalFormat.format(distance / 1000f * 0.5399568f) + "nm";
			}
		}

		// An unknown unit pref returns an empty string.
		return distanceText_local;
	}

	/**
	 * Closes an open pause at now: it stores a pause row, adds the gap to pauseDuration and clears
	 * pauseFromTime. A pause from 1000000 to 1120000 adds 120000 ms. Without a route row or an
	 * open pause nothing happens, so a second call does nothing.
	 */
	private void accumulatePause(long now) {
		if (routeId >= 0 && pauseFromTime > 0) {
			database.insertRoutePause(routeId, pauseFromTime, now);
			pauseDuration += now - pauseFromTime;
			HikingUtils.setPrefLong(this, "PAUSE_DURATION", pauseDuration);
			setPauseFrom(0L);
		}
	}

	/**
	 * Restores visible state from preferences and tells the location service to use the foreground
	 * interval. It also posts deferred work: database setup when needed, a service check after 600
	 * ms, and following a route requested through MyApplication.
	 */
	@Override
	public void onResume() {
		super.onResume();
		((MapView) findViewById(R.id.map)).onResume();
		MobclickAgent.onResume(context);

		if (adsEnabled) {
			topAdView.resume();
			bottomAdView.resume();
		}

		inForeground = true;
		MyApplication.mainActivityState = 30;
		Log.d("ChinaHiking", "Main:onResume---");

		String freqStr = HikingUtils.getDefaultPrefString(this, "pref_voice_frequency", "0");
		voiceBox.setChecked(!freqStr.equals("0"));

		SharedPreferences settings = getSharedPreferences("com.privilia.android.chinahiking.prefs", MODE_PRIVATE);

		// The last position comes from the shared prefs as floats. navigateTo refuses to start
		// from the current position while lastLocationTime is 0.
		currentLat = settings.getFloat("CURRENT_POSITION_LATITUDE", 0f);
		currentLng = settings.getFloat("CURRENT_POSITION_LONGITUDE", 0f);
		lastLocationTime = settings.getLong("ROUTE_REVIEW_DAYS", 0L);
		lastLocation.setTime(lastLocationTime);
		lastLocation.setLatitude(currentLat);
		lastLocation.setLongitude(currentLng);
		// The live line is always red; saved routes use the colour pref, which defaults to blue.
		lineColor = HikingUtils.RED_COLOR;
		routeColorPref = HikingUtils.getPrefInt(context, "pref_route_line_color", HikingUtils.BLUE_COLOR);

		if (settingsOpen) {
			compassBtn.setVisibility(View.VISIBLE);
			slideInView(settingsScroll);
		}
		// Restarts the timer loop that onStop removed.
		if (recordState == stateRecording) {//从后台切回
			uiHandler.sendEmptyMessage(msgTick);
		}

		fgIntervalPref = HikingUtils.getDefaultPrefString(this,
				"pref_location_interval_foreground", "1");
		bgIntervalPref = HikingUtils.getDefaultPrefString(this,
				"pref_location_interval_background", "3");
		// Fallbacks for stored strings that are not integers: 1 s in the foreground and 10 s in
		// the background.
		locationIntervalFg = 1;
		locationIntervalBg = 10;
		try {
			locationIntervalFg = Integer.valueOf(fgIntervalPref);
		} catch (NumberFormatException e) { }
		try {
			locationIntervalBg = Integer.valueOf(bgIntervalPref);
		} catch (NumberFormatException e) { }

		serviceIntent.putExtra("com.privilia.android.chinahiking.intentExtraName_locationInterval", locationIntervalFg);
		startLocationService(serviceIntent);
		Log.d("ChinaHiking", "Main: onResume, start location service---");

		lngLatAllowed = HikingUtils.getDefaultPrefBoolean(this, "pref_latitude_longitude_allowed", false);
		findViewById(R.id.trllHint).setVisibility(lngLatAllowed ? View.VISIBLE : View.GONE);
		findViewById(R.id.trll).setVisibility(lngLatAllowed ? View.VISIBLE : View.GONE);
		HikingUtils.setInfoWindowAdapter(this, aMap, lngLatAllowed);

		logEvent("resume_main_activity4");

		// Following a route turns always-center off through performClick, which runs
		// onCheckedChanged and saves the pref. The map tab is then selected before msgFollowRoute
		// runs 10 ms later.
		if (aMap != null && MyApplication.recordState != RouteSource.NONE) {
			if (alwaysCenter) {
				alwaysCenterBox.performClick();
			}
			updateMapTab();
			uiHandler.sendEmptyMessageDelayed(msgFollowRoute, 10);
		}

		// When MyApplication.routeListStale is set, the route list is refreshed once and the flag
		// is cleared.
		if (MyApplication.routeListStale && routeListController != null) {
			long start = System.currentTimeMillis();
			routeListController.refresh();
			MyApplication.routeListStale = false;
			Log.d("ChinaHiking", "refresh time:" + (System.currentTimeMillis() - start) + "ms---");
		}

		if (database == null) {
			uiHandler.sendEmptyMessage(msgInitDatabase);
		}
		uiHandler.sendEmptyMessageDelayed(msgCheckService, 600);

		liveBroadcastBeginTime = HikingUtils.getPrefLong(context, "pref_live_broadcast_begin_time", 0L);
		// The live broadcast icon is shown only when the stored broadcast begin time is above
		// 10000.
		findViewById(R.id.ivLiveBroadcast).setVisibility(liveBroadcastBeginTime > 10000
				? View.VISIBLE : View.GONE);
	}

	/**
	 * Prompts for GPS when it is off, then reloads the unit, line width, altitude calibration and
	 * speed threshold prefs. If a route is in progress and the map and database are ready, it
	 * rebuilds the live route and chart.
	 */
	@Override
	public void onStart() {
		super.onStart();
		Log.d("ChinaHiking", "Main:onStart---");

		showGpsDialog();

		markerCount = 0;

		loadUnitSettings();

		arrowMode = "1";
		String routeLineWidthStr = HikingUtils.getDefaultPrefString(this, "pref_route_line_width", "18");
		try {
			routeLineWidth = Integer.valueOf(routeLineWidthStr);
			Log.d("ChinaHiking", "RouteLineWidth:" + routeLineWidth);
		} catch (NumberFormatException e) { }

		// The float pref uses -99999 to mean not set. Any value below -99990 falls back to the
		// string pref, which defaults to 0 m.
		altitudeCalibration = (int) HikingUtils.getPrefFloat(this, "pref_altitude_calibration", -99999f);
		if (altitudeCalibration < -99990) {
			String altitudeCompensationPref = HikingUtils.getDefaultPrefString(this, "pref_altitude_calibration", "0");
			try {
				altitudeCalibration = Integer.valueOf(altitudeCompensationPref);
			} catch (NumberFormatException e) { }
		}
		Log.d("ChinaHiking", "AltitudeCalibration:" + altitudeCalibration + " meter");

		// Same pattern: a negative value means not set, and the string pref defaults to 80.
		maxSpeedThreshold = HikingUtils.getPrefFloat(this, "pref_max_speed_threshold", -1f);
		if (maxSpeedThreshold < 0) {
			String maxSpeedThresholdPref = HikingUtils.getDefaultPrefString(this, "pref_max_speed_threshold", "80");
			try {
				maxSpeedThreshold = Float.valueOf(maxSpeedThresholdPref);
			} catch (NumberFormatException e) { }
		}
		Log.d("ChinaHiking", "MaxSpeedThreshold:" + maxSpeedThreshold + " km/h");

		if (aMap != null && routeBeginTime > 0) {
			restoreRouteOverlay();
		}

		// When the database is not ready yet, message 67 rebuilds the chart instead.
		if (routeBeginTime > 0 && database != null) {
			long time1 = System.currentTimeMillis();
			if (chartHelper == null) {
				chartHelper = new TrackChartController(this, routeBeginTime,
						!distanceUnitPref.equals("2"), adsEnabled);
			} else {
				chartHelper.reset();
				chartHelper.setTrackId(routeBeginTime);
			}
			chartHelper.addPoints(database.getTrackLocations(routeBeginTime, System.currentTimeMillis()));
			Log.d("ChinaHiking", "===Main: set chartHelper:" + (System.currentTimeMillis() - time1) + "ms");
		}
	}

	/**
	 * Decides whether the location service keeps running after the activity leaves the screen.
	 */
	@Override
	public void onPause() {
		super.onPause();
		((MapView) findViewById(R.id.map)).onPause();
		MobclickAgent.onPause(context);

		if (adsEnabled) {
			topAdView.pause();
			bottomAdView.pause();
		}

		inForeground = false;
		MyApplication.mainActivityState = -100;
		Log.d("ChinaHiking", "Main:onPause---");

		// && binds tighter than ||. A route that is recording and not paused, or a live broadcast
		// begin time above 10000, keeps the service at the background interval; otherwise the
		// service is stopped.
		if (routeBeginTime > 0 && pauseFromTime == 0 || liveBroadcastBeginTime > 10000) {
			Log.d("ChinaHiking", "Main:onPause, GP.LOCATION_INTERVAL_BACKGROUND");
			serviceIntent.putExtra("com.privilia.android.chinahiking.intentExtraName_locationInterval", locationIntervalBg);
			startLocationService(serviceIntent);
		} else {
			Log.d("ChinaHiking", "Main:onPause, GP.LOCATION_INTERVAL_CLOSE");
			serviceIntent.putExtra("com.privilia.android.chinahiking.intentExtraName_locationInterval", -1);

			stopService(serviceIntent);
		}
	}

	/**
	 * Drops pending timer ticks and broadcast retries; onResume restarts the timer if a route is
	 * still recording.
	 */
	@Override
	public void onStop() {
		super.onStop();

		Log.d("ChinaHiking", "Main:onStop---");

		inForeground = false;
		uiHandler.removeMessages(99);
		uiHandler.removeMessages(msgTick);
	}

	/**
	 * Opens the sorting menu; the choice arrives in onMenuItemClick.
	 */
	public void showPopupMenu(View view) {
		PopupMenu popup = new PopupMenu(this, view);
		popup.setOnMenuItemClickListener(this);
		popup.inflate(R.menu.sorting);
		popup.show();
	}

	/**
	 * Hides the no-ads item until a fixed span has passed since APP_INSTALL_TIME, and sends the
	 * search view's queries to SearchQueryListener.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_record, menu);

		MenuItem m = menu.findItem(R.id.miNoAds);
		long installTime = HikingUtils.getPrefLong(context, "APP_INSTALL_TIME", 0L);
		if (System.currentTimeMillis() <= installTime + 315360000000L) {
			m.setVisible(false);
		}

		searchMenuItem = menu.findItem(R.id.miSearch);
		searchView = (SearchView) searchMenuItem.getActionView();

		if (searchView != null) {
			searchView.setFocusable(true);
			searchView.setOnQueryTextListener(new SearchQueryListener(this));
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Opens the matching screen. Restore and statistics are blocked once
	 * HikingUtils.isPastDeadline is true, and the unlock hint is shown instead. Search expands the
	 * search view and requests focus so the keyboard appears.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.miImport:
				Intent importIntent = new Intent(this, ImportActivity.class);
				startActivity(importIntent);
				return true;
			case R.id.miRestore:
				if (HikingUtils.isPastDeadline(context)) {
					showExpiredHint();
					return super.onOptionsItemSelected(item);
				}

				Intent restoreIntent = new Intent(this, SyncAndRestoreActivity.class);
				startActivity(restoreIntent);
				return true;
			case R.id.miList:
				Intent listIntent = new Intent(this, RouteListActivity.class);
				startActivity(listIntent);
				return true;
			case R.id.miSetting:
				Intent settingsIntent = new Intent(this, SettingsActivity3.class);
				startActivity(settingsIntent);
				return true;
			case R.id.miHelp:
				Intent helpIntent = new Intent(this, HelpActivity.class);
				startActivity(helpIntent);
				return true;
			case R.id.miFeedback:
				Intent feedbackIntent = new Intent(this, FeedbackActivity2.class);
				startActivity(feedbackIntent);
				return true;
			case R.id.miLiveBroadcast:
				sendLocationIntent.putExtra("com.privilia.android.chinahiking.intentExtraName_position", lastLocation);
				startActivity(sendLocationIntent);
				return true;
			case R.id.miStats:
				if (HikingUtils.isPastDeadline(context)) {
					showExpiredHint();
					return super.onOptionsItemSelected(item);
				}

				final Intent statIntent2 = new Intent(this, StatActivity2.class);
				startActivity(statIntent2);
				return true;
			case R.id.miSearch:
				if (searchView != null) {
					Log.d("ChinaHiking", "SearchView pop soft keyboard---");

					searchView.setIconifiedByDefault(true);
					searchView.setFocusable(true);
					searchView.setIconified(false);
					searchView.requestFocusFromTouch();
				}
				return true;
			case R.id.miNoAds:
				Intent payIntent = new Intent(this, PayActivity2.class);
				startActivity(payIntent);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Back first closes an open settings panel and consumes the key; otherwise the default
	 * handling applies.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && settingsOpen) {
			compassBtn.setVisibility(View.VISIBLE);
			slideInView(settingsScroll);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Dispatches child results by request code: 101 route save, 105 actions on a tapped map
	 * marker, 106 the marker being placed, 107 route planning, 108 camera, 118 a marker chosen
	 * from the list.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Log.d("ChinaHiking", "Main:onActivityResult---");
		MyApplication.mainActivityState = 30;

		super.onActivityResult(requestCode, resultCode, intent);
		Bundle extras = null;
		if (intent != null){
			extras = intent.getExtras();
		}

		if (101 == requestCode) { //保存路线
			switch (resultCode) {
				case 1:
					String routeName = extras.getString("com.privilia.android.chinahiking.intentExtraName_routeName");
					String routeDesc = extras.getString("com.privilia.android.chinahiking.intentExtraName_routeDesc");
					int routeType = extras.getInt("com.privilia.android.chinahiking.intentExtraName_routeType1");
					// An empty name becomes the begin-from string plus the begin time.
					// routeBeginTime is still set here because saveRoute resets it only
					// afterwards.
					if ("".equals(routeName)) {
						routeName = getString(R.string.routeNameBeginFrom) + " " +
								HikingUtils.formatTimestampRelative(routeBeginTime, 19, false, yesterdayLabel);
					}
					clearRouteState();
					saveRoute(routeName, routeDesc, routeType);
					logEvent("SaveARoute");
					break;
				case -2:
					Log.d("ChinaHiking", "main:route discard.");
					discardRoute();
					clearRouteState();
					if (chartHelper != null) {
						chartHelper.reset();
					}
					break;
			}
		} else if (105 == requestCode) {
			switch (resultCode) {
				case 0: //没有保存
					return;
				case 7://建立路线
					// Result 7 plans a route from the current position to selectedMarker, given as
					// two empty strings. stopRouteOverlays runs after the query is sent, but
					// results arrive asynchronously, so only earlier overlays are removed.
					navigationMode = intent.getExtras().getString("com.privilia.android.chinahiking.navigationMode");
					navigateTo(navigationMode, "", "");
					stopRouteOverlays();
					break;
				case 3: //删除标记点
					selectedMarker.hideInfoWindow();
					selectedMarker.remove(); //移除marker
					routeListController.onMarkerRemoved(selectedMarker); //同时移除list item
					break;
				case 4: //修改标记点名称颜色
					String markerName = intent.getExtras().getString("com.privilia.android.chinahiking.intentExtraName_markerName");
					int markerColor = intent.getExtras().getInt("com.privilia.android.chinahiking.intentExtraName_markerColorId");
					// An empty name becomes a single space.
					if ("".equals(markerName)) {
						markerName = " ";
					}
					if (markerColor < 0 || markerColor >= markerIcons.length) {
						markerColor = 0;
					}
					selectedMarker.hideInfoWindow();
					selectedMarker.setTitle(markerName);
					selectedMarker.setIcon(BitmapDescriptorFactory.fromBitmap(markerIcons[markerColor]));
					selectedMarker.showInfoWindow();

					routeListController.renameMarker(selectedMarker, markerName, markerColor);
					break;
			}
		} else if (106 == requestCode) { //newly added Marker
			// Result 0 removes the marker that was not placed, and result 4 names and saves it; in
			// every case marking mode ends.
			if (editingMarker != null) {
				switch (resultCode) {
					case 0:
						editingMarker.remove();
						break;
					case 4: //修改标记点名称颜色
						String markerName = intent.getExtras().getString("com.privilia.android.chinahiking.intentExtraName_markerName");
						int markerColor = intent.getExtras().getInt("com.privilia.android.chinahiking.intentExtraName_markerColorId");
						if ("".equals(markerName)) {
							// An empty name defaults to "Marker" plus the current time.
							markerName = "Marker " + HikingUtils.formatTimestamp(System.currentTimeMillis(), 19);
						}

						long makeTime = System.currentTimeMillis();
						updateEditingMarker(markerName, markerColor, makeTime);
						routeListController.onMarkerSaved(editingMarker, markerName, markerColor, makeTime);
						break;
				}
			}
			showMarkingMode(false);
		} else if (107 == requestCode) {
			if (resultCode == 10) {
				String[] navigateToIndices = intent.getExtras().getStringArray("com.privilia.android.chinahiking.navigationParams");
				// Expects exactly five strings: mode, from, to, middle points and avoid points.
				// Any other count is ignored.
				if (navigateToIndices.length != 5) {
					return;
				}
				navigationMode = navigateToIndices[0];
				navigateWithParams(navigateToIndices[0], navigateToIndices[1],
						navigateToIndices[2], navigateToIndices[3], navigateToIndices[4]);
				updateMapTab();
				stopRouteOverlays();
			}
		} else if (108 == requestCode) { //请求拍照
			if (resultCode == RESULT_OK) {
				// The photo is registered in the media store first, so that getLastPhotoThumbnail
				// in addPositionMarker can find it.
				scanNewPhoto();
				addPositionMarker();
				if (intent != null && intent.hasExtra("data")) {
					Log.d("ChinaHiking", "photo taken："
							+ intent.getAction() + "," + intent.getData()
							+ "," + intent.getDataString() + ",scheme:" + intent.getScheme());
				} else {
					Log.d("ChinaHiking", "NO photo return?---");
				}
			}
		} else if (118 == requestCode) {
			switch (resultCode) {
				case 4:
					String markerName = intent.getExtras().getString("com.privilia.android.chinahiking.intentExtraName_markerName");
					int markerColor = intent.getExtras().getInt("com.privilia.android.chinahiking.intentExtraName_markerColorId");
					if ("".equals(markerName)) {
						markerName = " ";
					}
					if (markerColor < 0 || markerColor >= markerIcons.length) {
						markerColor = 0;
					}

					// Markers chosen in the list are reached through the controller's current
					// overlay. It may be null, in which case only the list entry is updated.
					selectedMarker = routeListController.getCurrentOverlay();
					if (selectedMarker != null) {
						selectedMarker.hideInfoWindow();
						selectedMarker.setTitle(markerName);
						selectedMarker.setIcon(BitmapDescriptorFactory.fromBitmap(markerIcons[markerColor]));
						selectedMarker.showInfoWindow();
					}

					routeListController.renameCurrentMarker(markerName, markerColor);
					break;
				case 3: //从list中选中的Marker-点击删除标记点
					routeListController.deleteCurrentMarker();
					break;
				case 7: //建立路线
					navigationMode = intent.getExtras().getString("com.privilia.android.chinahiking.navigationMode");

					LatLng latLng = routeListController.getCurrentLatLng();
					// Builds "lat;lng" for parseLatLon, for example 31.2;121.5, with both values
					// narrowed to float.
					String latlng2 = Float.toString((float) latLng.latitude) + ";" + Float.toString((float) latLng.longitude);
					Log.d("ChinaHiking", "navigate to :" + latlng2);

					navigateTo(navigationMode, "", latlng2);
					updateMapTab();

					// Selects the target marker in the list when it is not selected yet.
					if (!routeListController.isCurrentMarkerSelected()) {
						routeListController.clickCurrentMarker();
					}
					break;
				case 0: //取消
					break;
			}
		} else if (120 == requestCode) {
			Log.d("ChinaHiking", "Main:return from route list activity---");
		}
	}

	/**
	 * Each setter below also writes its value to preferences, which is how onCreate restores a
	 * running route.
	 */
	private void setRouteDistance(float value) {
		routeDistance = value;
		HikingUtils.setPrefFloat(this, "ROUTE_DISTANCE", routeDistance);
	}

	private void setMaxSpeed(float value) {
		maxSpeed = value;
		HikingUtils.setPrefFloat(this, "MAX_SPEED", maxSpeed);
	}

	/**
	 * Speed pref "2" shows pace as 60 / (speed × distanceFactor), so 10 with factor 1 gives 6.0.
	 * Speeds under 0.0001 give an empty string instead of dividing by almost zero. Otherwise the
	 * speed is scaled by distanceFactor and shown with one decimal.
	 */
	String formatSpeed(float speedMS) {
		if ("2".equals(speedUnitPref)) {
			if (speedMS < 0.0001f) return "";
			speedMS = 60f / (speedMS * distanceFactor);
			return oneDecimalFormat.format(speedMS);
		}
		else {
			return oneDecimalFormat.format(speedMS * distanceFactor);
		}
	}

	/**
	 * Same as formatSpeed but rounded to whole numbers; used for the average/maximum pair.
	 */
	private String formatSpeedShort(float speedMS) {
		if ("2".equals(speedUnitPref)) {
			if (speedMS < 0.0001f) return "";
			speedMS = 60f / (speedMS * distanceFactor);
			return wholeFormat.format(speedMS);
		}
		else {
			return wholeFormat.format(speedMS * distanceFactor);
		}
	}

	private void setPauseFrom(long value) {
		pauseFromTime = value;
		HikingUtils.setPrefLong(this, "PAUSE_FROM_TIME", pauseFromTime);
	}

	private void setPauseDuration(long value) {
		pauseDuration = value;
		HikingUtils.setPrefLong(this, "PAUSE_DURATION", pauseDuration);
	}

	/**
	 * Also points chartHelper at the new track id, creating it on first use. distanceUnitPref must
	 * already have been loaded by loadUnitSettings.
	 */
	private void setRouteBegin(long value) {
		routeBeginTime = value;
		HikingUtils.setPrefLong(this, "ROUTE_BEGIN_TIME", routeBeginTime);

		if (chartHelper == null) {
			chartHelper = new TrackChartController(this, routeBeginTime,
					!distanceUnitPref.equals("2"), adsEnabled);
		} else {
			chartHelper.setTrackId(routeBeginTime);
		}
	}

	/**
	 * Registers the camera's file with MediaStore. DATE_TAKEN is in ms, while DATE_ADDED and
	 * DATE_MODIFIED are in seconds. Title and display name are the part of the path from "IMG" on.
	 * Any exception, such as a path without "IMG", skips the insert silently. A media-scan
	 * broadcast for the file is then sent whenever photoPath is set.
	 */
	private void scanNewPhoto() {
		try {
			long timeNow = System.currentTimeMillis();
			long dateAdded = timeNow / 1000;

			ContentValues v = new ContentValues();
			v.put(MediaStore.Images.ImageColumns.DATA, photoPath);
			int pos = photoPath.indexOf("IMG");
			v.put(MediaStore.Images.ImageColumns.TITLE, photoPath.substring(pos));
			v.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, photoPath.substring(pos));
			v.put(MediaStore.Images.ImageColumns.DATE_TAKEN, timeNow);
			v.put(MediaStore.Images.ImageColumns.DATE_ADDED, dateAdded);
			v.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, dateAdded);
			v.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
			File f = new File(photoPath);
			v.put(MediaStore.Images.ImageColumns.SIZE, f.length());

			contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
		} catch (Exception e) {

		}
		if (photoPath != null) {
			Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			File f = new File(photoPath);
			Uri contentUri = Uri.fromFile(f);
			intent.setData(contentUri);
			sendBroadcast(intent);
		}
	}

	/**
	 * Landscape lays the details side by side and hides the top banner, adding padding only while
	 * no route is active (begin time under 1000). Portrait stacks the details, always sets
	 * padding, and shows the top banner only when ads are enabled.
	 */
	private void applyOrientation(int orientation) {
		switch (orientation) {
			case Configuration.ORIENTATION_LANDSCAPE:
				Log.d("ChinaHiking", "---- landscape orientation----");
				detailsLayout.setOrientation(LinearLayout.HORIZONTAL);
				detailsTable.setGravity(Gravity.CENTER_VERTICAL);
				if (routeBeginTime < 1000) {
					int paddingVer = (int) HikingUtils.scale(density, 16);
					int paddingHor = (int) HikingUtils.scale(density, 40);
					detailsTable.setPadding(paddingHor, paddingVer, paddingVer, paddingVer);
				}
				detailsLayout.requestLayout();
				topAdView.setVisibility(View.GONE);
				break;
			case Configuration.ORIENTATION_PORTRAIT:
				Log.d("ChinaHiking", "---- portrait orientation----");
				detailsLayout.setOrientation(LinearLayout.VERTICAL);
				detailsTable.setGravity(Gravity.CENTER_HORIZONTAL);
				int paddingHor = (int) HikingUtils.scale(density, 16);
				int paddingVer = (int) HikingUtils.scale(density, 24);
				detailsTable.setPadding(paddingHor, paddingVer, paddingHor, paddingHor);
				detailsLayout.requestLayout();

				if (adsEnabled) {
					topAdView.setVisibility(View.VISIBLE);
				}
				break;
		}
	}

	/**
	 * From API 26, startForegroundService is used; older versions use startService.
	 */
	private void startLocationService(Intent serviceIntent) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startForegroundService(serviceIntent);
		} else {
			startService(serviceIntent);
		}
	}

	/**
	 * Idle look: the record icon shows, the stop button and second details table are hidden, and
	 * the detail values are reset.
	 */
	private void showStoppedState() {
		startRecordBtn.setImageResource(R.drawable.red_circle_record_2);
		stopRecordBtn.setVisibility(View.GONE);

		detailsTable2.setVisibility(View.GONE);
		updateNavigateVisibility();
		resetDetails();
	}

	/**
	 * Paused look: the record icon offers resuming, and the stop button stays visible.
	 */
	private void showPausedState() {
		startRecordBtn.setImageResource(R.drawable.red_circle_record);
		stopRecordBtn.setImageResource(R.drawable.ic_stop_grey600_24dp);
		stopRecordBtn.setVisibility(View.VISIBLE);
	}

	/**
	 * Recording look: the pause icon and stop button show, along with the compact details table
	 * and its result bar.
	 */
	private void showRecordingState() {
		startRecordBtn.setImageResource(R.drawable.ic_pause_grey600_24dp);
		stopRecordBtn.setImageResource(R.drawable.ic_stop_grey600_24dp);

		stopRecordBtn.setVisibility(View.VISIBLE);
		navigateResultLayout.setVisibility(View.VISIBLE);
		detailsTable2.setVisibility(View.VISIBLE);
		if (recordState == stateIdle) { //开始的时候没有经纬度
			hideLongitude2();
		}
	}

	/**
	 * Measures the settings panel with an unspecified size to get settingsWidth for
	 * slideInSettings, and hides the details and list panels. The record buttons are set to match
	 * recordState, and a recording route restarts the timer.
	 */
	private void restoreViewState() {
		settingsScroll.measure(0, 0);
		settingsWidth = settingsScroll.getMeasuredWidth();
		detailsLayout.setVisibility(View.GONE);
		routeMarkerListLayout.setVisibility(View.GONE);
		switch (recordState) {
			case stateIdle:
				showStoppedState();
				break;
			case stateRecording:
				uiHandler.sendEmptyMessage(msgTick);
				showRecordingState();
				break;
			case statePaused:
				showPausedState();
				break;
		}
	}

	/**
	 * Adds a saved marker with its stored colour (out-of-range ids use 0), its title, and a
	 * snippet of make time and coordinates. Returns null before the map exists.
	 */
	protected Marker showMarker(MarkerBean bean) {
		if (aMap != null) {
			LatLng latLng = new LatLng(bean.getLatitude(), bean.getLongitude());
			aMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
			int color = bean.getColor();
			int colorIndex = color < 0 || color >= markerIcons.length ? 0 : color;
			return aMap.addMarker(new MarkerOptions().position(latLng)
					.icon(BitmapDescriptorFactory.fromBitmap(markerIcons[colorIndex]))
					.title(bean.getTitle())
					.snippet(HikingUtils.formatTimestamp(bean.getMakeTime(), 19)
							+ HikingUtils.formatLatLng(coordFormat, latLng, lngLatAllowed)));
		}
		return null;
	}

	/**
	 * Builds a new overlay for a saved route and loads its points by id. The overlay is drawn and
	 * the camera fitted when there is at least one point, and arrow markers are added when
	 * arrowMode is "1", which onStart always sets. The caller keeps the returned overlay; the
	 * result is null only for a null bean.
	 */
	protected RouteOverlay drawRoute(MyRouteBean bean) {
		if (bean == null) {
			return null;
		}
		RouteOverlay overlay = new RouteOverlay(aMap);
		overlay.setUnit(yesterdayLabel);
		overlay.setSpeedFormat(distanceFactor, speedUnitPref, speedUnitLabel);
		overlay.setLineWidth(routeLineWidth);
		overlay.setMode(arrowMode, satelliteMode, lngLatAllowed);
		long time1 = System.currentTimeMillis();
		overlay.setPoints(database.getRouteLatLngs(bean.getLid()));
		Log.d("ChinaHiking", "time of set points=" + (System.currentTimeMillis() - time1) + "ms");
		if (overlay.pointCount() < 1) {
			showSnackbar(getString(R.string.noPointsInRoute));
		} else {
			long time2 = System.currentTimeMillis();
			overlay.drawLine(aMap, routeColorPref, routeLineWidth);
			overlay.fitCamera(aMap, satelliteMode, screenWidth, screenHeight);
			Log.d("ChinaHiking", "time of draw route=" + (System.currentTimeMillis() - time2) + "ms");
		}
		if ("1".equals(arrowMode)) {
			long time3 = System.currentTimeMillis();
			overlay.setTrackPoints(database.getArrows(bean.getLid()));
			overlay.addMarkers(satelliteMode, lngLatAllowed);
			Log.d("ChinaHiking", "time of draw arrows=" + (System.currentTimeMillis() - time3) + "ms");
		}
		return overlay;
	}

	/**
	 * Short snackbar anchored on the container view.
	 */
	protected void showSnackbar(String message) {
		Snackbar.make(findViewById(R.id.container), message, Snackbar.LENGTH_SHORT).show();
	}

	/**
	 * Starts an asynchronous route search; the result arrives in onDriveRouteSearched,
	 * onRideRouteSearched or onWalkRouteSearched. An empty from string means the stored current
	 * position and needs a non-zero lastLocationTime. An empty to string means selectedMarker,
	 * which must be set. Modes other than driving, bicycling and walking send nothing.
	 */
	protected void navigateTo(String navigationMode, String fromLatLng, String toLatLng) {
		LatLonPoint fromLocation;
		if ("".equals(fromLatLng)) { //从当前位置出发
			if (lastLocationTime == 0) {
				showSnackbar(getString(R.string.no_location2));
				return;
			}
			fromLocation = new LatLonPoint(currentLat, currentLng);
		} else {
			fromLocation = parseLatLon(fromLatLng);
		}
		LatLonPoint toLocation;
		if ("".equals(toLatLng)) { //到选中的标记点
			toLocation = new LatLonPoint(selectedMarker.getPosition().latitude,
					selectedMarker.getPosition().longitude);
		} else {
			toLocation = parseLatLon(toLatLng);
		}
		Log.d("ChinaHiking", "navigate from:" + fromLocation + ", to:" + toLocation);

		RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(fromLocation, toLocation);
		if (navigationMode.equals("driving")) {
			RouteSearch.DriveRouteQuery query = new RouteSearch.DriveRouteQuery(fromAndTo,
					0, null, null, "");
			routeSearch.calculateDriveRouteAsyn(query);
		} else if (navigationMode.equals("bicycling")) {
			RouteSearch.RideRouteQuery query = new RouteSearch.RideRouteQuery(fromAndTo);
			routeSearch.calculateRideRouteAsyn(query);
		} else if (navigationMode.equals("walking")) {
			RouteSearch.WalkRouteQuery query = new RouteSearch.WalkRouteQuery(fromAndTo);
			routeSearch.calculateWalkRouteAsyn(query);
		}
	}

	/**
	 * Like navigateTo, but both ends are given as "lat;lng". Only the driving query gets the
	 * middle points. An empty middle string splits into one part, so parseLatLonList returns null
	 * for it.
	 */
	protected void navigateWithParams(String navigationMode, String fromLatLng, String toLatLng,
			String middlePlaces, String avoidPlaces) {
		LatLonPoint fromLocation = parseLatLon(fromLatLng);
		LatLonPoint toLocation = parseLatLon(toLatLng);
		RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(fromLocation, toLocation);
		Log.d("ChinaHiking", "navigate from:" + fromLocation + ", to:" + toLocation);
		if (navigationMode.equals("driving")) {
			RouteSearch.DriveRouteQuery query = new RouteSearch.DriveRouteQuery(fromAndTo,
					0,
					parseLatLonList(middlePlaces), null, "");
			routeSearch.calculateDriveRouteAsyn(query);
		} else if (navigationMode.equals("bicycling")) {
			RouteSearch.RideRouteQuery query = new RouteSearch.RideRouteQuery(fromAndTo);
			routeSearch.calculateRideRouteAsyn(query);
		} else if (navigationMode.equals("walking")) {
			RouteSearch.WalkRouteQuery query = new RouteSearch.WalkRouteQuery(fromAndTo);
			routeSearch.calculateWalkRouteAsyn(query);
		}
	}

	/**
	 * "lat;lng" 格式的字符串转成坐标
	 */
	private LatLonPoint parseLatLon(String latLngStr) {
		// Exactly two parts are required: "31.2;121.5" yields a point, while "31.2" or a part that
		// is not a number yields null.
		String[] parts = latLngStr.split(";");
		if (parts != null && parts.length == 2) {
			try {
				double lat = Double.valueOf(parts[0]);
				double lng = Double.valueOf(parts[1]);
				return new LatLonPoint(lat, lng);
			} catch (NumberFormatException e) {
				Log.e("ChinaHiking", "latlng string NumberFormatException1", e);
				return null;
			}
		}
		return null;
	}

	/**
	 * "lat;lng;lat;lng..." 格式的字符串转成坐标列表
	 */
	private ArrayList<LatLonPoint> parseLatLonList(String latLngStr) {
		// An even number of parts is required: "1;2;3;4" yields (1,2) and (3,4). A single bad
		// number makes the whole result null.
		String[] parts = latLngStr.split(";");
		if (parts != null && parts.length % 2 == 0) {
			ArrayList<LatLonPoint> points = new ArrayList<>();
			try {
				for (int i = 0; i < parts.length / 2; i++) {
					int index = i * 2;
					double lat = Double.valueOf(parts[index]);
					double lng = Double.valueOf(parts[index + 1]);
					points.add(new LatLonPoint(lat, lng));
				}
				return points;
			} catch (NumberFormatException e) {
				Log.e("ChinaHiking", "latlng string NumberFormatException2", e);
				return null;
			}
		}
		return null;
	}

	/**
	 * LocationSource callback: the map hands over its listener here and takes it back in
	 * deactivate.
	 */
	@Override
	public void activate(LocationSource.OnLocationChangedListener onLocationChangedListener) {
		locationListener = onLocationChangedListener;
	}

	@Override
	public void deactivate() {
		locationListener = null;
	}

	/**
	 * Shared handler for the align-bearing, always-center and voice boxes. Each change is saved to
	 * prefs before the map style or the voice settings are updated.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
			case R.id.cbxAlignBearing:
				alignBearing = isChecked;
				Log.d("ChinaHiking", "isRotateByBearing:" + alignBearing);
				HikingUtils.setPrefBoolean(this, "pref_rotate_by_bearing", alignBearing);
				refreshLocationStyle();
				break;

			case R.id.cbxAlwaysCenter:
				alwaysCenter = isChecked;
				Log.d("ChinaHiking", "isAlwaysCenter:" + alwaysCenter);
				HikingUtils.setPrefBoolean(this, "pref_always_center", alwaysCenter);
				updateMyLocationButton();
				break;

			case R.id.cbxVoice:
				// Turning voice on restores the last stored frequency, or 4 when none is stored;
				// turning it off writes 0. The current time and route distance are stored as the
				// new baseline, and the spoken count restarts.
				if (isChecked) {
					String freqStr = HikingUtils.getPrefString(context, "pref_voice_frequency_old", "4"); //try to restore old value
					HikingUtils.setDefaultPrefString(context, "pref_voice_frequency", freqStr);
				} else {
					HikingUtils.setDefaultPrefString(context, "pref_voice_frequency", "0");
				}
				HikingUtils.setPrefLong(context, "pref_voice_frequency_setting_time",
						System.currentTimeMillis());
				HikingUtils.setPrefFloat(context, "pref_voice_frequency_setting_distance",
						HikingUtils.getPrefFloat(context, "ROUTE_DISTANCE", 0f));
				HikingUtils.setPrefInt(context, "pref_voice_speak_times", 0);
				break;
		}
	}

	/**
	 * Click dispatcher by view id. Several feature buttons first check HikingUtils.isPastDeadline
	 * and show the unlock hint instead.
	 */
	@Override
	public void onClick(View v) {
		String msg;
		Intent t;
		switch (v.getId()) {
			case R.id.tvRouteList:
				HikingUtils.setPrefInt(context, "PREFS_TRACKLIST_MARKERLIST_SELECTION", 0);
				if (routeListController != null) {
					routeListController.setTabSelected(R.id.tvRouteList);
				}
				break;
			case R.id.tvMarkerList:
				HikingUtils.setPrefInt(context, "PREFS_TRACKLIST_MARKERLIST_SELECTION", 1);
				if (routeListController != null) {
					routeListController.setTabSelected(R.id.tvMarkerList);
				}
				break;
			case R.id.btnStat:
				if (HikingUtils.isPastDeadline(context)) {
					showExpiredHint();
					return;
				}

				final Intent statIntent = new Intent(context, StatActivity2.class);
				startActivity(statIntent);
				break;
			case R.id.btnSelectAllRoutes:
				if (HikingUtils.isPastDeadline(context)) {
					showExpiredHint();
					return;
				}

				// Odd presses select all routes and relabel the button; even presses undo the
				// selection through clickSelectedRoutes.
				selectAllRoutesCount++;
				if (selectAllRoutesCount % 2 == 1) {
					selectAllRoutesBtn.setText(R.string.button_unselect_all);
					routeListController.selectAllRoutes();
				} else {
					selectAllRoutesBtn.setText(R.string.button_select_all);
					routeListController.clickSelectedRoutes();
				}
				break;
			case R.id.btnSelectAllMarkers:
				if (HikingUtils.isPastDeadline(context)) {
					showExpiredHint();
					return;
				}

				// Same odd/even toggle for markers. The button is disabled while the controller
				// changes the selection and enabled again afterwards.
				selectAllMarkersBtn.setEnabled(false);
				selectAllMarkersCount++;
				if (selectAllMarkersCount % 2 == 1) {
					routeListController.selectAllMarkers();
					selectAllMarkersBtn.setText(R.string.button_unselect_all_2);
				} else {
					routeListController.deselectAllMarkers();
					selectAllMarkersBtn.setText(R.string.button_select_all_2);
				}
				selectAllMarkersBtn.setEnabled(true);
				selectAllMarkersBtn.requestLayout();
				selectAllMarkersBtn.invalidate();
				break;
			case R.id.btnNavigateMarkers:
			case R.id.tvRoutePlanning:
				Log.d("ChinaHiking", "tvRoutePlanning pressed!");
				if (aMap == null) {
					showSnackbar("Please load Google Map first.");
					return;
				}

				if (routeListController == null) {
					showSnackbar("Fatal error, please restart the app.");
					return;
				}

				if (HikingUtils.isPastDeadline(context)) {
					showExpiredHint();
					return;
				}

				// Selected markers are copied into MyApplication.markers. Between 1 and 23 are
				// accepted; fewer or more show a message instead of opening planning.
				routeListController.saveSelectedMarkersToApp();
				int sum = MyApplication.markers.size();
				if (sum < 1) {
					msg = getString(R.string.select_markers_first);
				} else if (sum > 23) {
					msg = getString(R.string.markers_upto_23, sum);
				} else {
					openRoutePlanning();
					break;
				}
				showSnackbar(msg);
				return;

			case R.id.btnRememberMarkers:
				msg = getString(R.string.remember_markers, routeListController.saveMarkerSelection());
				showSnackbar(msg);
				break;
			case R.id.btnExportMarkers:
				logEvent("action_export_markers");
				int markerSum = routeListController.countSelectedMarkers();
				if (markerSum < 1) {
					msg = getString(R.string.select_markers_first);
					showSnackbar(msg);
					break;
				}

				if (HikingUtils.isPastDeadline(context)) {
					showExpiredHint();
					return;
				}

				routeListController.exportMarkers();
				break;
			case R.id.tvSendLocation:
				Log.d("ChinaHiking", "tvSendLocation pressed!");
				sendLocationText.setBackgroundColor(selectedBgColor);
				sendLocationIntent.putExtra("com.privilia.android.chinahiking.intentExtraName_position", lastLocation);

				startActivity(sendLocationIntent);
				break;
			case R.id.ivCompass:
				// When bearing alignment is on, the compass icon is first turned to 360 degrees;
				// toggling the box then runs onCheckedChanged.
				if (alignBearing) {
					rotateCompass(0f);
				}
				alignBearingBox.setChecked(!alignBearing);
				break;
			case R.id.ivCancelMarking:
				// Acts only in marking mode; cancel removes the marker being placed.
				if (markingMode) {
					markingMode = false;
					editingMarker.remove();

					showMarkingMode(false);
				}
				break;
			case R.id.ivAcceptMarking:
				if (markingMode) {
					markingMode = false;
					// Accept asks LongPressRouteListActivity for a name under request 106,
					// suggesting "Marker" plus the current time.
					markerListIntent.putExtra("com.privilia.android.chinahiking.intentExtraName_action", "action_new_markername");
					markerListIntent.putExtra("com.privilia.android.chinahiking.intentExtraName_routeName", "Marker "
							+ HikingUtils.formatTimestamp(System.currentTimeMillis(), 19));
					startActivityForResult(markerListIntent, 106);
				}
				break;
			case R.id.ivLiveBroadcast:
				// The live icon shows or hides the stop and share buttons.
				if (findViewById(R.id.ivStopLiveBroadcast).getVisibility() == View.GONE) {
					findViewById(R.id.ivStopLiveBroadcast).setVisibility(View.VISIBLE);
					findViewById(R.id.ivShareLiveBroadcast).setVisibility(View.VISIBLE);

					msg = getString(R.string.hint_now_in_live);
					showSnackbar(msg);
				} else if (findViewById(R.id.ivStopLiveBroadcast).getVisibility() == View.VISIBLE) {
					findViewById(R.id.ivStopLiveBroadcast).setVisibility(View.GONE);
					findViewById(R.id.ivShareLiveBroadcast).setVisibility(View.GONE);
				}
				break;
			case R.id.ivStopLiveBroadcast:
				findViewById(R.id.ivLiveBroadcast).setVisibility(View.GONE);
				findViewById(R.id.ivStopLiveBroadcast).setVisibility(View.GONE);
				findViewById(R.id.ivShareLiveBroadcast).setVisibility(View.GONE);

				// Stopping clears the stored begin time, number and URL, then calls
				// startLiveBroadcast with 0 and the stored encrypted value.
				liveBroadcastBeginTime = 0;
				HikingUtils.setPrefLong(context, "pref_live_broadcast_begin_time", 0L);
				HikingUtils.setPrefInt(context, "pref_live_broadcast_number", 0);
				HikingUtils.setPrefString(context, "pref_live_broadcast_url", "");
				broadcaster.startLiveBroadcast(0, HikingUtils.getPrefString(context, "pref_live_broadcast_encrypted", ""));
				break;
			case R.id.ivShareLiveBroadcast:
				findViewById(R.id.ivStopLiveBroadcast).setVisibility(View.GONE);
				findViewById(R.id.ivShareLiveBroadcast).setVisibility(View.GONE);

				// Shares the stored broadcast URL as plain text through a chooser titled with the
				// URL.
				String url = HikingUtils.getPrefString(context, "pref_live_broadcast_url", "");
				shareIntent.putExtra(Intent.EXTRA_TEXT, url);
				t = Intent.createChooser(shareIntent, url);
				startActivity(t);
				break;
			case R.id.ivSetting:
				Log.d("ChinaHiking", "ivSetting pressed!");
				// The settings button closes an open panel, or clears the menu highlights and
				// opens the panel.
				if (settingsOpen) {
					compassBtn.setVisibility(View.VISIBLE);
					slideInView(settingsScroll);
				} else {
					takePhotoText.setBackgroundResource(0);
					routePlanningText.setBackgroundResource(0);
					sendLocationText.setBackgroundResource(0);
					settingText.setBackgroundResource(0);
					helpText.setBackgroundResource(0);
					feedbackText.setBackgroundResource(0);
					downloadText.setBackgroundResource(0);

					compassBtn.setVisibility(View.GONE);
					slideInSettings();
				}
				break;
			case R.id.tvTakePhoto:
				Log.d("ChinaHiking", "tvTakePhoto pressed!");
				takePhotoText.setBackgroundColor(selectedBgColor);

				Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				if (takePhotoIntent.resolveActivity(getPackageManager()) != null) {
					// Create the File where the photo should go
					File photoFile = createPhotoFile();
					// Continue only if the File was successfully created
					if (photoFile != null) {
						takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT,
								FileProvider.getUriForFile(context,
										getApplicationContext().getPackageName() + ".provider",
										photoFile));
						startActivityForResult(takePhotoIntent, 108);
					}
				}
				break;
			case R.id.tvShowZoomButton:
				Log.d("ChinaHiking", "tvShowZoomButton pressed!");
				// Toggles the map zoom controls, saves the choice and closes the panel.
				zoomButtonShown = !zoomButtonShown;
				HikingUtils.setPrefBoolean(this, "pref_show_zoom_button", zoomButtonShown);
				updateZoomButton();

				slideInView(settingsScroll);//slide out
				break;
			case R.id.tvFeedback:
				Log.d("ChinaHiking", "tvFeedback pressed!");
				feedbackText.setBackgroundColor(selectedBgColor);
				startActivity(feedbackIntent);
				break;
			case R.id.tvHelp:
				Log.d("ChinaHiking", "tvHelp pressed!");
				helpText.setBackgroundColor(selectedBgColor);

				startActivity(helpIntent);
				break;
			case R.id.tvDownload:
				Log.d("ChinaHiking", "tvDownload pressed!");
				downloadText.setBackgroundColor(selectedBgColor);

				t = new Intent(context, AllAppsActivity.class);
				startActivity(t);
				break;
			case R.id.tvSetting:
				Log.d("ChinaHiking", "tvSetting pressed!");
				settingText.setBackgroundColor(selectedBgColor);

				startActivity(settingsIntent);
				break;
			case R.id.tvClearMap:
				Log.d("ChinaHiking", "tvClearMap pressed!");
				// Clear map closes the settings panel 400 ms later through msgClearMap, drops list
				// selections and the followed route, and removes planned routes and navigation
				// lines.
				uiHandler.sendEmptyMessageDelayed(msgClearMap, 400);

				routeListController.clearSelections();
				if (followController != null) followController.clear();
				MyApplication.recordState = RouteSource.NONE; //清后关闭
				followingRoute = false;
				clearRouteState();
				stopRouteOverlays();
				break;
			case R.id.ivStartRecording:
				Log.d("ChinaHiking", "ivRoute1 pressed!");
				toggleRecording();
				break;
			case R.id.ivStopRecording:
				Log.d("ChinaHiking", "ivRoute2 pressed!");
				stopRecording();
				break;
		}
	}

	/**
	 * Sort codes for sortRouteList: 1 time descending, 2 time ascending, 3 name descending, 4 name
	 * ascending. The button label is set first.
	 */
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.miTimeDesc:
				((Button) findViewById(R.id.btnSorting)).setText(R.string.btn_time_desc);
				findViewById(R.id.btnSorting).invalidate();
				findViewById(R.id.btnSorting).requestLayout();
				sortRouteList(1);
				return true;
			case R.id.miTimeAsc:
				((Button) findViewById(R.id.btnSorting)).setText(R.string.btn_time_asc);
				findViewById(R.id.btnSorting).invalidate();
				findViewById(R.id.btnSorting).requestLayout();
				sortRouteList(2);
				return true;
			case R.id.miNameDesc:
				((Button) findViewById(R.id.btnSorting)).setText(R.string.btn_name_desc);
				findViewById(R.id.btnSorting).invalidate();
				findViewById(R.id.btnSorting).requestLayout();
				sortRouteList(3);
				return true;
			case R.id.miNameAsc:
				((Button) findViewById(R.id.btnSorting)).setText(R.string.btn_name_asc);
				findViewById(R.id.btnSorting).invalidate();
				findViewById(R.id.btnSorting).requestLayout();
				sortRouteList(4);
				return true;
			default:
				return false;
		}
	}

	/**
	 * Selections are cleared before the lists reload in the new order. Does nothing before the
	 * database is set up.
	 */
	private void sortRouteList(int sorting) {
		if (routeListController != null) {
			routeListController.clearSelections();
			routeListController.reloadMarkers(sorting);
		}
	}

	/**
	 * 1000 is the only code treated as success. The first path is drawn with node icons hidden,
	 * the camera zooms to it, and distance and duration are shown. The overlay is kept so that
	 * stopRouteOverlays can remove it. Empty results and other codes show a snackbar.
	 */
	@Override
	public void onDriveRouteSearched(DriveRouteResult result, int errorCode) {
		if (errorCode == 1000) {
			if (result != null && result.getPaths() != null) {
				if (result.getPaths().size() > 0) {
					final DrivePath drivePath = result.getPaths().get(0);
					driveRouteOverlay = new DriveRouteOverlay(
							context,
							aMap,
							drivePath,
							result.getStartPos(),
							result.getTargetPos(),
							null);
					driveRouteOverlay.setNodeIconVisibility(false);//设置节点marker是否显示
					driveRouteOverlay.draw();
					driveRouteOverlay.zoomToSpan();

					showRouteResult((int) drivePath.getDistance(), (int) drivePath.getDuration());
				} else {
					showSnackbar("没有查找到路线。");
				}
			} else {
				showSnackbar("没有查找到路线。");
			}
		} else {
			showSnackbar("查找路线失败：" + errorCode);
		}
	}

	/**
	 * This class never sends a bus search, so the callback is empty.
	 */
	@Override
	public void onBusRouteSearched(BusRouteResult result, int errorCode) {
	}

	/**
	 * Same flow as the driving callback, applied to the first walking path.
	 */
	@Override
	public void onWalkRouteSearched(WalkRouteResult result, int errorCode) {
		if (errorCode == 1000) {
			if (result != null && result.getPaths() != null) {
				if (result.getPaths().size() > 0) {
					final WalkPath walkPath = result.getPaths().get(0);
					walkRouteOverlay = new WalkRouteOverlay(context,
							aMap,
							walkPath,
							result.getStartPos(),
							result.getTargetPos());
					walkRouteOverlay.setNodeIconVisibility(false);//设置节点marker是否显示
					walkRouteOverlay.draw();
					walkRouteOverlay.zoomToSpan();

					showRouteResult((int) walkPath.getDistance(), (int) walkPath.getDuration());
				} else {
					showSnackbar("没有查找到路线。");
				}
			} else {
				showSnackbar("没有查找到路线。");
			}
		} else {
			showSnackbar("查找路线失败：" + errorCode);
		}
	}

	/**
	 * Same flow as the driving callback, applied to the first riding path.
	 */
	@Override
	public void onRideRouteSearched(RideRouteResult result, int errorCode) {
		if (errorCode == 1000) {
			if (result != null && result.getPaths() != null) {
				if (result.getPaths().size() > 0) {
					final RidePath ridePath = result.getPaths().get(0);
					rideRouteOverlay = new RideRouteOverlay(context, aMap, ridePath,
							result.getStartPos(),
							result.getTargetPos());
					rideRouteOverlay.setNodeIconVisibility(false);//设置节点marker是否显示
					rideRouteOverlay.draw();
					rideRouteOverlay.zoomToSpan();

					showRouteResult((int) ridePath.getDistance(), (int) ridePath.getDuration());
				} else {
					showSnackbar("没有查找到路线。");
				}
			} else {
				showSnackbar("没有查找到路线。");
			}
		} else {
			showSnackbar("查找路线失败：" + errorCode);
		}
	}

	/**
	 * 获取地址编码结果的回调函数。（geocode）
	 */
	@Override
	public void onGeocodeSearched(GeocodeResult result, int rCode) {
		String text = "";
		if (rCode == 1000) {
			if (result != null && result.getGeocodeAddressList() != null
					&& result.getGeocodeAddressList().size() > 0) {
				List<GeocodeAddress> geoAddressList = result.getGeocodeAddressList();
				Log.d("ChinaHiking", "address list size:" + geoAddressList.size());

				// A single match gets a marker titled with the searched text, and the keyboard is
				// hidden 40 ms later.
				if (geoAddressList.size() == 1) {
					GeocodeAddress address = geoAddressList.get(0);
					if (address != null) {
						Log.d("ChinaHiking", "address latlng:" + address.getLatLonPoint());
						addMarkerAt(lastSearchAddress, LatLngConverter.toLatLng(address.getLatLonPoint()));
						uiHandler.sendEmptyMessageDelayed(msgHideKeyboard, 40);
					}
					return;
				} else {
					// Several matches are listed as "1. address", "2. address" in a dialog titled
					// with the search text; GeocodeAddressClickListener receives the list to
					// handle the choice.
					String[] addressNames = new String[geoAddressList.size()];
					for (int i = 0; i < geoAddressList.size(); i++) {
						addressNames[i] = String.valueOf(i + 1) + ". " + geoAddressList.get(i).getFormatAddress();
					}
					new AlertDialog.Builder(this).setTitle(lastSearchAddress)
							.setItems(addressNames, new GeocodeAddressClickListener(this, geoAddressList)).create()
							.show();
					return;
				}
			} else {
				text = "没有查到该地址。";
			}
		} else {
			text = "无法查询该地址：" + rCode;
		}

		showSnackbar(text);
	}

	/**
	 * 地址解析
	 *
	 * @param address 地址或地名
	 */
	private void geocodeAddress(String address) {
		// The empty city argument sets no city filter on the query.
		GeocodeQuery q = new GeocodeQuery(address, "");
		geocodeSearch.getFromLocationNameAsyn(q);
	}

	/**
	 * 逆地址查询结果的回调函数,获得地址描述（reverse geocode)
	 */
	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int rCode) {

	}

	/**
	 * Map-load callback registered in onCreate; all map setup waits for it.
	 */
	@Override
	public void onMapLoaded() {
		Log.d("ChinaHiking", "onMapLoaded---");
		initMap();
	}

	/**
	 * Maps the two booleans to one of four AMap location type values and applies the style again.
	 * Before initMap creates locationStyle it only logs and returns.
	 */
	private void setLocationStyleByAlignedAndCentered() {
		if (locationStyle == null) {
			Log.e("ChinaHiking", "Error: myLocationStyle NULL.");
			return;
		}

		Log.d("ChinaHiking", "setLocationStyleByAlignedAndCentered---");
		int locationType;
		if (alignBearing) {
			if (alwaysCenter) {
				locationType = 3;
			} else {
				locationType = 7;
			}
		} else {
			if (alwaysCenter) {
				locationType = 2;
			} else {
				locationType = 6;
			}
		}
		locationStyle.myLocationType(locationType);
		aMap.setMyLocationStyle(locationStyle);
	}

	/**
	 * Animates the compass icon about its centre from the previous angle to 360 minus the target,
	 * so a target of 90 ends at 270. fillAfter keeps the final angle, and mapRotation stores it as
	 * the next start.
	 */
	void rotateCompass(float aimedRotate) {
		final float compassRotate = 360 - aimedRotate;
		RotateAnimation rotateAnimation = new RotateAnimation(this.mapRotation,
				compassRotate, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		rotateAnimation.setFillAfter(true);
		compassBtn.startAnimation(rotateAnimation);
		this.mapRotation = compassRotate;
	}

	/**
	 * Handles only the normal and satellite types, and only when the requested type differs from
	 * the current one. The choice is saved, and choosing satellite unchecks night mode, which
	 * notifies the night mode listener.
	 */
	void setMapType(int mapType) {
		if (aMap == null) {
			return;
		}

		if (aMap.getMapType() != mapType) {
			if (mapType == AMap.MAP_TYPE_NORMAL) {
				satelliteMode = false;
				HikingUtils.setPrefBoolean(context, "pref_is_satellite", satelliteMode);
				aMap.setMapType(AMap.MAP_TYPE_NORMAL);
			} else if (mapType == AMap.MAP_TYPE_SATELLITE) {
				satelliteMode = true;
				HikingUtils.setPrefBoolean(context, "pref_is_satellite", satelliteMode);
				aMap.setMapType(AMap.MAP_TYPE_SATELLITE);

				nightModeBox.setChecked(false);
			}
		}
	}

	/**
	 * 根据地址或地名查找坐标，结果见
	 * {@link #geocodeAddress(String)}的回调函数
	 */
	void searchAddress(String address) {
		Log.d("ChinaHiking", "address=" + address);
		// Needs a network connection. The text is kept in lastSearchAddress and becomes the marker
		// or dialog title for the result.
		if (!HikingUtils.isOnline(context)) {
			showSnackbar(getString(R.string.connect_to_interent));
			return;
		}
		logEvent("Action_search_place");

		lastSearchAddress = address;
		geocodeAddress(address);
	}

	/**
	 * Installs the helper listeners for marker, info window, map click, polyline, camera and
	 * my-location events; called from initMap once the map exists.
	 */
	private void bindMapListeners() {
		aMap.setOnMarkerClickListener(new MarkerClickListener(this));

		aMap.setOnInfoWindowClickListener(new InfoWindowClickListener(this));

		aMap.setOnMapClickListener(new MapClickHandler(this));

		aMap.setOnPolylineClickListener(new PolylineClickHandler(this));

		aMap.setOnCameraChangeListener(new CameraChangeHandler(this));

		aMap.setOnMyLocationChangeListener(new MyLocationHandler(this));
	}

	/**
	 * Applies trafficEnabled to the map when the map exists.
	 */
	final void applyTrafficMode() {
		if (aMap != null) {
			aMap.setTrafficEnabled(trafficEnabled);
		}
	}

	private void refreshLocationStyle() {
		setLocationStyleByAlignedAndCentered();
	}

	/**
	 * Offers the my-location button only when the camera is not kept centred, then applies the
	 * location style again.
	 */
	private void updateMyLocationButton() {
		if (uiSettings != null) {
			uiSettings.setMyLocationButtonEnabled(!alwaysCenter);
		}
		setLocationStyleByAlignedAndCentered();
	}

	/**
	 * Highlights the settings entry when zoom controls are on, and applies the choice to
	 * uiSettings once initMap has created it.
	 */
	private void updateZoomButton() {
		if (zoomButtonShown) {
			zoomButtonText.setBackgroundColor(selectedBgColor);
			zoomButtonText.setTextColor(selectedTextColor);
		} else {
			zoomButtonText.setBackgroundResource(0);
			zoomButtonText.setTextColor(settingTextColor);
		}
		if (uiSettings != null) {
			uiSettings.setZoomControlsEnabled(zoomButtonShown);
		}
	}

	/**
	 * 持有 Activity 的弱引用，把消息交给 Activity 处理
	 */
	private static class ActivityHandler extends Handler {
		/**
		 * Weak, so that messages waiting in the queue do not keep a finished activity in memory;
		 * messages that arrive after it is collected are only logged.
		 */
		private final WeakReference activityRef;

		public ActivityHandler(MainActivity4 activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			MainActivity4 activity = (MainActivity4) activityRef.get();

			if (activity != null) {
				activity.handleUiMessage(msg);
			} else {
				Log.e("ChinaHiking", "Main: WeakReference is GCed===="
						+ msg.what);
			}
		}
	}

	/**
	 * Builds the swipe detector for the settings panel around SwipeGestureListener.
	 */
	@TargetApi(Build.VERSION_CODES.CUPCAKE)
	private GestureDetector createGestureDetector() {
		final GestureDetector gestureDetector = new GestureDetector(context,
				new SwipeGestureListener(this));
		return gestureDetector;
	}

	/**
	 * Shown when a recording longer than 5 s has at most one stored point; the message joins
	 * several help strings.
	 */
	private void showSaveFailedDialog() {
		AlertDialog alertDialog = new AlertDialog.Builder(context)
				.setTitle(R.string.noPoints_saveRouteFailed)
				.setMessage(getString(R.string.hh3) + "\n\n"
						+ getString(R.string.ht31) + "\n\n"
						+ getString(R.string.ht32) + "\n\n"
						+ getString(R.string.ht331) + "\n\n"
						+ getString(R.string.ht332) + "\n\n"
						+ getString(R.string.ht34) + "\n")
				.setPositiveButton(R.string.ok,
						new ConfirmDialogClickListener(this))
				.create();
		alertDialog.show();
	}

	/**
	 * The counter is incremented and saved before the check, so the dialog appears only on the
	 * first three starts.
	 */
	private void showBatteryDialog() { //电池管理对话框
		int showCount = HikingUtils.getPrefInt(context, "pref_show_turn_off_battery_saver", 0);
		HikingUtils.setPrefInt(context, "pref_show_turn_off_battery_saver", ++showCount);
		if (showCount <= 3f) {
			AlertDialog alertDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.title_run_in_background)
					.setMessage(R.string.hint_turn_off_battery_saver)
					.setPositiveButton(R.string.ok, new StartIntentClickListener(this))
					.setNegativeButton(R.string.cancel, new CancelDialogClickListener(this))
					.create();
			alertDialog.show();
		}
	}

	/**
	 * Called from onStart each time; the dialog appears only when the GPS provider is off.
	 */
	private void showGpsDialog() {
		if (!isGpsEnabled()) {
			AlertDialog alertDialog;
			alertDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.gpsLocation)
					.setMessage(R.string.pleaseOpenGps)
					.setPositiveButton(R.string.open,
							new LocationSettingsClickListener(this))
					.setNegativeButton(R.string.cancel,
							new NoOpDialogClickListener(this)).create();
			alertDialog.show();
		}
	}

	/**
	 * 更新计时器和速度显示
	 */
	private void updateTimer() {
		if (recordState == stateIdle) return;
		// Elapsed time subtracts only finished pauses; updateTimer is stopped for the length of a
		// pause.
		long elapsed = System.currentTimeMillis() - routeBeginTime - pauseDuration;
		final long uiUpdateMS = 1000;
		// Aligns the next tick with the next whole second: 12345 ms elapsed gives a 655 ms delay.
		long delayMS = uiUpdateMS - elapsed % uiUpdateMS;

		if (elapsed > 0) {
			// Average speed in km/h, computed from metres and milliseconds.
			avgSpeed = routeDistance * 3600f / (float) elapsed;
		}
		avgMaxSpeedText.setText(formatSpeedShort(avgSpeed) + "/"
				+ formatSpeedShort(maxSpeed));
		String duration = formatDuration(elapsed);
		durationText.setText(duration);

		String distance = updateDistanceText(routeDistance);

		durationText2.setText(duration);
		distanceText2.setText(distance);

		// msgUpdateTimer equals msgTick, so this message re-enters the msgTick case.
		uiHandler.sendEmptyMessageDelayed(msgUpdateTimer, delayMS);
	}

	/**
	 * 按当前单位显示距离，并返回带单位的文字
	 */
	private String updateDistanceText(float distance) {
		boolean metric = "1".equals(distanceUnitPref);
		String text = "-";
		if (metric) {
			// Under 0.01 m counts as no distance: the field shows "-", and the returned text is "0
			// m".
			if (distance < 0.01f) {
				wholeFormat.format(distance);
				distanceText.setText("-");
				distanceUnitText.setText("m");
				return "0 m";
			}
			if (distance < 1000f) {
				text = wholeFormat.format(distance);
				distanceText.setText(text);
				distanceUnitText.setText("m");
				return text + "m";
			}
			if (distance < 10000f) {
				text = twoDecimalFormat.format(distance / 1000f);
				distanceText.setText(text);
				distanceUnitText.setText("km");
				return text + "km";
			}
			text = oneDecimalFormat.format(distance / 1000f);
			distanceText.setText(text);
			distanceUnitText.setText("km");
			return text + "km";
		}
		if ("2".equals(distanceUnitPref)) {
			// Yards are used under 1609.34 m, so 1000 m × 1.0936133 prints 1094yds.
			if (yardsAndMiles) {
				if (distance < 0.01f) {
					distanceText.setText("-");
					distanceUnitText.setText("yds");
					return "0 yds";
				}
				if (distance < 1609.34f) {
					text = wholeFormat.format(distance * 1.0936133f);
					distanceText.setText(text);
					distanceUnitText.setText("yds");
					return text + "yds";
				}
				if (distance < 16093.4f) {
					text = twoDecimalFormat.format(distance / 1000f * 0.621371f);
					distanceText.setText(text);
					distanceUnitText.setText("mi");
					return text + "mi";
				}
				text = oneDecimalFormat.format(distance / 1000f * 0.621371f);
				distanceText.setText(text);
				distanceUnitText.setText("mi");
				return text + "mi";
			}
			// Plain miles with no distance show "-" and return "- mi".
			if (distance < 0.01f) {
				twoDecimalFormat.format(distance / 1000f * 0.621371f);
				distanceText.setText("-");
				distanceUnitText.setText("mi");
				return "- mi";
			}
			if (distance < 16093.4f) {
				text = twoDecimalFormat.format(distance / 1000f * 0.621371f);
				distanceText.setText(text);
				distanceUnitText.setText("mi");
				return text + "mi";
			}
			text = oneDecimalFormat.format(distance / 1000f * 0.621371f);
			distanceText.setText(text);
			distanceUnitText.setText("mi");
			return text + "mi";
		}
		if ("3".equals(distanceUnitPref)) {
			// With no distance, text stays "-" and "-nm" is returned. At 18520 m the format
			// switches from two decimals to one.
			if (!(distance < 0.01f)) {
				text = (distance < 18520f ? twoDecimalFormat : oneDecimalFormat).format(distance / 1000f * 0.5399568f);
			}
			distanceText.setText(text);
			distanceUnitText.setText("nm");
			return text + "nm";
		}
		// An unknown unit pref leaves the fields unchanged and returns an empty string.
		return "";
	}

	/**
	 * 切换地图、详情、列表三个页面
	 */
	void showPanel(int viewId) {
		if (viewId == R.id.flMap) {
			findViewById(R.id.flMap).setVisibility(View.VISIBLE);
			findViewById(R.id.llDetails).setVisibility(View.GONE);
			findViewById(R.id.rlRouteMarkerList).setVisibility(View.GONE);
			// Search is offered only on the map panel; the menu item may not exist yet.
			if (searchMenuItem != null) {
				searchMenuItem.setVisible(true);
			}
		} else if (viewId == R.id.llDetails) {
			findViewById(R.id.flMap).setVisibility(View.GONE);
			findViewById(R.id.llDetails).setVisibility(View.VISIBLE);
			findViewById(R.id.rlRouteMarkerList).setVisibility(View.GONE);
			if (searchMenuItem != null) {
				searchMenuItem.setVisible(false);
			}
		} else if (viewId == R.id.rlRouteMarkerList) {
			findViewById(R.id.flMap).setVisibility(View.GONE);
			findViewById(R.id.llDetails).setVisibility(View.GONE);
			findViewById(R.id.rlRouteMarkerList).setVisibility(View.VISIBLE);
			if (searchMenuItem != null) {
				searchMenuItem.setVisible(false);
			}
		}
	}

	/**
	 * Removes each stored polyline and always leaves a new empty list.
	 */
	private void clearRoutePolylines() {
		if (routePolylines != null) {
			for (int i = 0; i < routePolylines.size(); i++) {
				routePolylines.get(i).remove();
			}
		}
		routePolylines = new ArrayList<Polyline>();
	}

	/**
	 * Removes whichever planned drive, ride or walk overlays exist from the map; the references
	 * are kept.
	 */
	private void stopRouteOverlays() {
		if (driveRouteOverlay != null) driveRouteOverlay.removeFromMap();
		if (rideRouteOverlay != null) rideRouteOverlay.removeFromMap();
		if (walkRouteOverlay != null) walkRouteOverlay.removeFromMap();
	}

	/**
	 * Sets the details back to the R.string.yiheng text, hides the second longitude field, and
	 * shows a distance of zero.
	 */
	private void resetDetails() {
		longitude2Text.setVisibility(View.GONE);
		String empty = getString(R.string.yiheng);
		avgMaxSpeedText.setText(empty);
		durationText.setText(empty);
		updateDistanceText(0f);
	}

	private void hideLongitude2() {
		longitude2Text.setVisibility(View.GONE);
	}

	/**
	 * Opens the settings panel. Start-aligned params clear the negative margin left by
	 * slideInView, and a 300 ms animation brings the panel in from settingsWidth to the left. It
	 * marks the panel open, shows nullView and hides the settings button.
	 */
	private void slideInSettings() {
		FrameLayout.LayoutParams params0 = (FrameLayout.LayoutParams) settingsScroll.getLayoutParams();
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				params0.width, params0.height, Gravity.START);
		settingsScroll.setLayoutParams(params);
		settingsScroll.setVisibility(View.VISIBLE);

		TranslateAnimation animation = new TranslateAnimation(0 - settingsWidth, 0, 0, 0);
		animation.setDuration(300);

		settingsScroll.setAnimation(animation);

		settingsOpen = true;
		nullView.setVisibility(View.VISIBLE);
		settingBtn.setVisibility(View.GONE);
		animation.startNow();
	}

	/**
	 * The result bar stays visible while either the compact details table or the navigation result
	 * text is visible.
	 */
	private void updateNavigateVisibility() {
		navigateResultLayout.setVisibility(detailsTable2.getVisibility() == View.VISIBLE
				|| navigateResultText.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
	}

	/**
	 * Clears planning results rather than recording data: the result texts, the navigation line,
	 * the polylines and the extra overlays.
	 */
	private void clearRouteState() {
		navigateResultText.setVisibility(View.GONE);
		legResultText.setVisibility(View.GONE);
		updateNavigateVisibility();

		if (navPolyline != null) {
			navPolyline.remove();
			navPolyline = null;
		}
		clearRoutePolylines();
		extraOverlays = null;
	}

	/**
	 * Gives the result bar a DragTouchListener.
	 */
	private void bindNavigateResultTouch() {
		navigateResultLayout.setOnTouchListener(new DragTouchListener(this));
	}

	/**
	 * Long snackbar with an unlock action handled by AlipayClickListener.
	 */
	protected void showExpiredHint() {
		Snackbar snackbar = Snackbar.make(findViewById(R.id.container),
				R.string.hint_expired, Snackbar.LENGTH_LONG);
		snackbar.setAction(R.string.button_unlock, new AlipayClickListener(this));
		snackbar.show();
	}

	/**
	 * Selecting the map item also fires navListener, as in initViews.
	 */
	protected void updateMapTab() {
		((BottomNavigationView) findViewById(R.id.bottom_navigation))
				.setSelectedItemId(R.id.navigation_map);
	}
}
