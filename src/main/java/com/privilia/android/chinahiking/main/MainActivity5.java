/*
 * Hosts the main hiking screen. It has a toolbar menu, and a bottom navigation bar that drives a
 * Navigation host between the map, detail, track list and marker list destinations. It also holds
 * shared helpers for snackbars, number formatting and the keyboard. onCreate opens the track
 * database, settles the install id and posts a delayed trial check. onStart reloads preferences,
 * starts the location service at the foreground interval and posts a watchdog message; onStop
 * keeps that service running at the background interval during a live broadcast, or stops it.
 * Delayed messages reach the activity through a handler that holds it weakly, and onDestroy
 * cancels them before closing the database.
 */
package com.privilia.android.chinahiking.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuCompat;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import com.privilia.android.chinahiking.APL;
import com.privilia.android.chinahiking.AppUtils;
import com.privilia.android.chinahiking.BackupActivity;
import com.privilia.android.chinahiking.DatabaseHelper;
import com.privilia.android.chinahiking.FeedbackActivity2;
import com.privilia.android.chinahiking.HelpActivity;
import com.privilia.android.chinahiking.LongPressRouteListActivity;
import com.privilia.android.chinahiking.MapHelper;
import com.privilia.android.chinahiking.MyApplication;
import com.privilia.android.chinahiking.R;
import com.privilia.android.chinahiking.RoutePlanningActivity2;
import com.privilia.android.chinahiking.SendLocationActivity;
import com.privilia.android.chinahiking.SettingsActivity3;
import com.privilia.android.chinahiking.StatActivity2;
import com.privilia.android.chinahiking.group.GroupActivity;
import com.privilia.android.chinahiking.io.ImportActivity;
import com.privilia.android.chinahiking.pay.MyPayjsActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;

public class MainActivity5 extends AppCompatActivity {

    /**
     * The map fragment is read by openMapIfReady and the offline menu item; openMapIfReady shows a
     * snackbar instead when it is null.
     */
    protected FragmentMap mapFragment;
    protected FragmentTrackList trackListFragment;
    protected FragmentMarkerList markerListFragment;


    /**
     * The menu item fields below are assigned only in onCreateOptionsMenu, so the show/hide
     * helpers must not run before the menu has been created.
     */
    protected MenuItem searchMenuItem;
    protected MenuItem liveBroadcastMenuItem;
    protected MenuItem layerMenuItem;
    protected MenuItem offlineMenuItem;
    protected MenuItem routePlanningMenuItem;
    protected MenuItem groupMenuItem;
    protected MenuItem importMenuItem;
    protected MenuItem backupMenuItem;
    protected MenuItem statMenuItem;
    protected SearchView searchView;

    private BottomNavigationView bottomNavigation;

    private NavController navController;

    protected MapHelper mapHelper;

    /**
     * Opened in onCreate and closed in onDestroy; checkTrialTime also checks isOpen before
     * touching it.
     */
    protected DatabaseHelper trackDatabase = null;

    protected String yesterday;
    protected float displayDensity;
    protected int screenWidth;
    protected int screenHeight;

    /**
     * Carries the delayed trial check (what 22) and location watchdog (what 21) messages back into
     * handleServiceMessage.
     */
    private final Handler activityHandler = new ActivityHandler(this);

    private InputMethodManager inputMethodManager;

    protected LocalBroadcastManager localBroadcastManager;

    private LocationManager locationManager;

    protected boolean latLonAllowed;
    protected float maxSpeedThreshold;
    protected int altitudeCalibration;

    protected boolean hasAccount;

    protected long liveStartTime;
    protected long liveStopTime;
    protected long lastSeenTime;

    /**
     * Passed as the position extra when the live broadcast screen is opened; it may still be null
     * at that point.
     */
    protected Location lastLocation;

    /**
     * Created once in onCreate; the formatting helpers throw if they are called before then.
     */
    protected DecimalFormat oneDecimalFormat;
    protected DecimalFormat twoDecimalFormat;
    protected DecimalFormat sixDecimalFormat;
    protected DecimalFormat wholeFormat;

    protected String distanceUnit;
    protected String speedUnit;
    protected String speedUnitLabel;
    /**
     * Multiplies raw speeds in formatSpeed and formatDecimal; loadPreferences sets it to 1 on
     * every onStart, and it is 0 until then.
     */
    protected float speedFactor;
    protected float distanceFactor;
    protected boolean yardsAndMiles;


    /**
     * Five decoded marker bitmaps at indexes 0 to 4, filled by loadMarkerIcons in the order of its
     * drawable resources.
     */
    protected Bitmap[] markerIcons;

    protected Intent locationServiceIntent;
    protected Intent sendLocationIntent;
    protected Intent longPressRouteIntent;
    protected Intent shareIntent;
    protected Intent routePlanningIntent;

    protected Resources resources;


    private Context context;

    /**
     * Location intervals parsed by loadIntervals and sent to the location service as the interval
     * extra.
     */
    private int foregroundInterval;
    private int backgroundInterval;

    /**
     * True between onStart and onStop; the watchdog restarts the location service only while it is
     * true.
     */
    private boolean isStarted = false;


    /**
     * Callback contract that reports a track id together with a boolean status.
     */
    public interface RecordListener {
        void onRecordUpdate(long trackId, boolean status);

    }

    private void setupBottomNavColors() {
        // ColorStateList picks the first state set that matches, so disabled is tested before
        // checked, and the empty set, which matches everything, must stay last.
        ColorStateList csl = new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_enabled}, // disabled
                        new int[]{android.R.attr.state_checked}, // checked
                        new int[]{}                              // default
                },
                new int[]{
                        0xFFB0B0B0, // disabled
                        0xFF1072C6, // checked
                        0xFFB0B0B0  // default
                }
        );
        bottomNavigation.setItemIconTintList(csl);
        bottomNavigation.setItemTextColor(csl);
    }


    private final BottomNavigationView.OnNavigationItemSelectedListener navItemListener = item -> onBottomNavItemSelected(item);

    /**
     * Returning true tells BottomNavigationView to show the item as selected; unknown ids return
     * false, which leaves the current selection in place.
     */
    private boolean onBottomNavItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.navigation_detail) {
            navController.navigate(R.id.fragment_detail);
            return true;
        } else if (item.getItemId() == R.id.navigation_map) {
            navController.navigate(R.id.fragment_map);
            return true;
        } else if (item.getItemId() == R.id.navigation_track) {
            navController.navigate(R.id.fragment_track_list);
            return true;
        } else if (item.getItemId() == R.id.navigation_marker) {
            navController.navigate(R.id.fragment_marker_list);
            return true;
        }
        return false;
    }


    /**
     * Expects the current layout to contain a view with id tabs; without one, findViewById returns
     * null and this throws.
     */
    protected void hideTabs() {
        View tabsView = findViewById(R.id.tabs);
        tabsView.setVisibility(View.GONE);
    }

    /**
     * Route planning runs inside the map fragment, so when none is attached the user is asked to
     * switch to the map first.
     */
    private void openMapIfReady() {
        if (mapFragment != null) {
            mapFragment.planRoute();
        } else {
            showSnackbar(R.string.message_switch_to_map_first);
        }
    }

    /**
     * The confirm action opens the payment screen as a plain start, without waiting for a result.
     */
    protected void showSnackbarWithAction(int stringResId) {
        Snackbar snack = Snackbar.make(findViewById(R.id.container), stringResId, Snackbar.LENGTH_LONG);
        snack.setAction(R.string.confirm, v -> onPayClicked(v));
        snack.show();
    }


    protected void showSnackbar(int stringResId) {
        Snackbar snack = Snackbar.make(findViewById(R.id.container), stringResId, Snackbar.LENGTH_SHORT);
        snack.show();
    }

    public void showSnackbarText(String message) {
        Snackbar snack = Snackbar.make(findViewById(R.id.container), message, Snackbar.LENGTH_SHORT);
        snack.show();
    }

    public void showSnackbarMessage(String message) {
        Snackbar snack = Snackbar.make(findViewById(R.id.container), message, Snackbar.LENGTH_SHORT);
        snack.show();
    }
    /**
     * Unlike showSnackbarWithAction, the unlock action starts the payment screen for a result
     * through onUnlockClicked.
     */
    protected void showExpiredHint() {
        Snackbar snack = Snackbar.make(findViewById(R.id.container), R.string.hint_expired, Snackbar.LENGTH_LONG);
        snack.setAction(R.string.button_unlock, v -> onUnlockClicked(v));
        snack.show();
    }


    /**
     * Distances are in metres: below 1000 they show whole metres, below 10000 as km with two
     * decimals, otherwise km with one decimal. For example, 850 gives "850m", 2340 gives "2.34km"
     * and 12340 gives "12.3km". The patterns have no grouping separator, so no commas appear.
     */
    protected String formatDistance(float distance) {
        if (distance < 1000.0f) {
            return wholeFormat.format(distance) + "m";
        } else if (distance < 10000.0f) {
            return twoDecimalFormat.format(distance / 1000.0f) + "km";
        } else {
            return oneDecimalFormat.format(distance / 1000.0f) + "km";
        }
    }

    /**
     * Scales by speedFactor, then rounds to a whole number; a speed of 12.6 with factor 1 gives
     * "13".
     */
    protected String formatSpeed(float speed) {
        float speedKmOrMile = speed * speedFactor;
        return wholeFormat.format(speedKmOrMile);
    }

    /**
     * Applies the same speed scaling as formatSpeed but keeps one decimal, so 3.46 gives "3.5".
     */
    protected String formatDecimal(float speed) {
        float speedKmOrMile = speed * speedFactor;
        return oneDecimalFormat.format(speedKmOrMile);
    }

    /**
     * The keyboard is hidden through the focused view's window token, so nothing happens when no
     * view has focus.
     */
    protected void hideKeyboard() {
        View view = getCurrentFocus();
        if (inputMethodManager != null && view != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private void onPayClicked(View v) {
        startActivity(new Intent(context, MyPayjsActivity.class));
    }

    private void onUnlockClicked(View v) {
        startActivityForResult(new Intent(context, MyPayjsActivity.class), 121);
    }

    /**
     * A null search view counts as closed; an expanded (non-iconified) view counts as open.
     */
    protected boolean isSearchOpen() {
        return searchView == null ? false : !searchView.isIconified();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("ChinaHiking", "Main5 onCreate===");
        setContentView(R.layout.activity_main5);
        Window window = getWindow();
        // Keeps the display on while this activity is visible, for example while the map is being
        // watched during a hike.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // 清除flag，取消半透明状态, 要想自定义状态栏的颜色， 那么状态栏必须是透明的，因此需要清除半透明flag
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // 添加flag，使状态栏背景透明状态
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // 这里需要注意，获取到的颜色值是xml文件中的值
            window.setStatusBarColor(getResources().getColor(R.color.statusbar_background));
        }
        //增加Toolbar，隐藏ActionBar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Context and system services are captured first because the intents and helpers built
        // below use them.
        context = this;
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        resources = getResources();

        displayDensity = resources.getDisplayMetrics().density;

        mapHelper = new MapHelper(this);

        // The database must be open before initAid reads or writes the install id, and before the
        // delayed trial check runs.
        trackDatabase = new DatabaseHelper(this);
        trackDatabase.open();
        initAid(trackDatabase);
        hasAccount = AppUtils.hasAccount(this);
        // These intents are reused for the life of the activity; onStart and onStop change only
        // the interval extra on locationServiceIntent.
        locationServiceIntent = new Intent(context, APL.class);
        sendLocationIntent = new Intent(context, SendLocationActivity.class);
        longPressRouteIntent = new Intent(context, LongPressRouteListActivity.class);
        routePlanningIntent = new Intent(context, RoutePlanningActivity2.class);

        shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");


        FragmentManager fragmentManager = getSupportFragmentManager();
        // The cast assumes fragment_container holds a NavHostFragment; its NavController is what
        // the bottom navigation listener drives.
        NavHostFragment navHostFragment =
                (NavHostFragment) fragmentManager.findFragmentById(R.id.fragment_container);
        navController = navHostFragment.getNavController();

        bottomNavigation = findViewById(R.id.bottom_navigation);
        // The map item is selected before the listener is attached, so this first selection does
        // not trigger a navigate call.
        bottomNavigation.setSelectedItemId(R.id.navigation_map);
        bottomNavigation.setOnNavigationItemSelectedListener(navItemListener);
        setupBottomNavColors();

        readScreenSize();

        wholeFormat = new DecimalFormat("##0");
        oneDecimalFormat = new DecimalFormat("##0.0");
        twoDecimalFormat = new DecimalFormat("##0.00");
        sixDecimalFormat = new DecimalFormat("##0.000000");
        yesterday = getString(R.string.yesterday);
        loadMarkerIcons();

        // The trial check is posted 2 seconds later, not run inline.
        activityHandler.sendEmptyMessageDelayed(22, 2000); // trial time check
    }

    private void loadMarkerIcons() {
        markerIcons = new Bitmap[5];
        markerIcons[0] = BitmapFactory.decodeResource(resources, R.drawable.red_marker_86);
        markerIcons[1] = BitmapFactory.decodeResource(resources, R.drawable.green_marker_86);
        markerIcons[2] = BitmapFactory.decodeResource(resources, R.drawable.blue_marker_86);
        markerIcons[3] = BitmapFactory.decodeResource(resources, R.drawable.orange_marker_86);
        markerIcons[4] = BitmapFactory.decodeResource(resources, R.drawable.cyan_marker_86);
    }

    /**
     * Map view: search, live broadcast, offline preparation and route planning are shown; the
     * others are hidden.
     */
    protected void showMapMenuItems() {
        searchMenuItem.setVisible(true);
        liveBroadcastMenuItem.setVisible(true);
        layerMenuItem.setVisible(false);
        offlineMenuItem.setVisible(true);
        routePlanningMenuItem.setVisible(true);
        groupMenuItem.setVisible(false);
        importMenuItem.setVisible(false);
        backupMenuItem.setVisible(false);
        statMenuItem.setVisible(false);
    }

    /**
     * Track list view: only search stays visible.
     */
    protected void showTrackMenuItems() {
        searchMenuItem.setVisible(true);
        liveBroadcastMenuItem.setVisible(false);
        layerMenuItem.setVisible(false);
        offlineMenuItem.setVisible(false);
        routePlanningMenuItem.setVisible(false);
        groupMenuItem.setVisible(false);
        importMenuItem.setVisible(false);
        backupMenuItem.setVisible(false);
        statMenuItem.setVisible(false);
    }

    /**
     * Marker list view: search plus group, import, backup and statistics.
     */
    protected void showMarkerMenuItems() {
        searchMenuItem.setVisible(true);
        liveBroadcastMenuItem.setVisible(false);
        layerMenuItem.setVisible(false);
        offlineMenuItem.setVisible(false);
        routePlanningMenuItem.setVisible(false);
        groupMenuItem.setVisible(true);
        importMenuItem.setVisible(true);
        backupMenuItem.setVisible(true);
        statMenuItem.setVisible(true);
    }

    /**
     * Settings, help and feedback are not touched by any of these visibility helpers, so they keep
     * their menu defaults.
     */
    protected void hideAllMenuItems() {
        searchMenuItem.setVisible(false);
        liveBroadcastMenuItem.setVisible(false);
        layerMenuItem.setVisible(false);
        offlineMenuItem.setVisible(false);
        routePlanningMenuItem.setVisible(false);
        groupMenuItem.setVisible(false);
        importMenuItem.setVisible(false);
        backupMenuItem.setVisible(false);
        statMenuItem.setVisible(false);
    }


    protected void setBottomBarColor(int color) {
        bottomNavigation.setBackgroundColor(color);
    }

    /**
     * Static handler holding the activity through a WeakReference, so pending delayed messages do
     * not keep a finished activity in memory. The no-argument Handler constructor binds to the
     * looper of the creating thread, which is the main thread here.
     */
    private static class ActivityHandler extends Handler {
        private final WeakReference<MainActivity5> activityRef;

        public ActivityHandler(MainActivity5 activity) {
            super();
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity5 activity = activityRef.get();
            if (activity != null) {
                activity.handleServiceMessage(msg);
            } else {
                // The activity has already been collected, so the message is only logged and
                // dropped.
                Log.e("ChinaHiking", "Main: WeakReference is GCed====" + msg.what);
            }
        }
    }

    /**
     * Records the label as an analytics event through MobclickAgent.
     */
    protected void logEvent(String label) {
        MobclickAgent.onEvent(context, label);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * The watchdog branch (21) reads MyApplication.locationServiceDestroyed. If the service is
     * down and the activity is still started, it logs an event and restarts the service at the
     * foreground interval. If the activity has already stopped, it only logs, so a message that
     * arrives after onStop never restarts the service.
     */
    private void handleServiceMessage(Message msg) {
        switch (msg.what) {
            case 22: // trial time check
                checkTrialTime();
                break;
            case 21: // location service destroyed!
                String eventLabel;
                if (MyApplication.locationServiceDestroyed) {
                    Log.d("ChinaHiking", "location service_DESTROYED! may be restarted at once.");
                    if (isStarted) {
                        eventLabel = "Main5_locationOff";
                        logEvent(eventLabel);
                        locationServiceIntent.putExtra("com.example.android.chinahiking.intentExtraName_locationInterval", foregroundInterval);
                        startLocationService(locationServiceIntent);
                    } else {
                        eventLabel = "Main5_not_running";
                        logEvent(eventLabel);
                    }

                } else {
                    Log.d("ChinaHiking", "Main5:location service on. ");
                    eventLabel = "Main5_locationOn";
                    logEvent(eventLabel);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Any exception from the provider query counts as GPS off, which causes checkGpsEnabled to
     * show its dialog.
     */
    private boolean isGpsEnabled() {
        boolean enabled = false;
        try {
            enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
            //ignore this
        }
        return enabled;
    }

    /**
     * On the first run no install time is stored (0), so the first track time is saved as the
     * install time, or the current time if that value is below 10000. For example, an empty track
     * table returning 0 leads to now being stored. Later runs pass the stored install time to
     * checkTrial.
     */
    private void checkTrialTime() {
        if (trackDatabase != null && trackDatabase.isOpen()) {
            long now = System.currentTimeMillis();
            long installTime = AppUtils.getLongPref(this, "APP_INSTALL_TIME", 0L);
            if (installTime == 0) {
                long firstCreatedTime = trackDatabase.getFirstTrackTime();
                if (firstCreatedTime < 10000L) {
                    firstCreatedTime = now; // no valid first track time
                }
                AppUtils.putLongPref(this, "APP_INSTALL_TIME", firstCreatedTime);
                trackDatabase.updateCheckTime(now);
            } else {
                trackDatabase.checkTrial(installTime);
            }
        }
    }

    /**
     * Each value is read first as a float preference. A result below the sentinel threshold means
     * the float is absent, so the string preference is parsed instead. A failed parse leaves the
     * value as first read.
     */
    private void loadLocationPrefs() {
        latLonAllowed = AppUtils.getBooleanPref(this, "pref_latitude_longitude_allowed", false);
        maxSpeedThreshold = AppUtils.getFloatPref(this, "pref_max_speed_threshold", -1f);
        if (maxSpeedThreshold < 0f) {
            String sst = AppUtils.getStringPref(this, "pref_max_speed_threshold", "80");
            try {
                maxSpeedThreshold = Float.parseFloat(sst);
            } catch (NumberFormatException nfe) {
                Log.e("ChinaHiking", "NumberFormatException:fMaxSpeedThreshold", nfe);
            }

        }
        // The sentinel -99999 survives the int cast, and anything below -99990 counts as unset. So
        // with no float stored, the string default "0" gives 0.
        altitudeCalibration = (int) AppUtils.getFloatPref(this, "pref_altitude_calibration", -99999f);
        if (altitudeCalibration < -99990) {
            String sac = AppUtils.getStringPref(this, "pref_altitude_calibration", "0");
            try {
                altitudeCalibration = Integer.parseInt(sac);
            } catch (NumberFormatException nfe2) {
                Log.e("ChinaHiking", "NumberFormatException:iAltitudeCalibration", nfe2);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        Log.d("ChinaHiking", "Main5 onCreateOptionsMenu---");
        getMenuInflater().inflate(R.menu.menu_main5, menu);

        // Draws dividers between the menu groups declared in menu_main5.
        MenuCompat.setGroupDividerEnabled(menu, true);

        liveBroadcastMenuItem = menu.findItem(R.id.miLiveBroadcast);
        layerMenuItem = menu.findItem(R.id.miLayer);
        offlineMenuItem = menu.findItem(R.id.miOfflineReady);
        routePlanningMenuItem = menu.findItem(R.id.miRoutePlanning);
        groupMenuItem = menu.findItem(R.id.miGroup);
        importMenuItem = menu.findItem(R.id.miImport);
        backupMenuItem = menu.findItem(R.id.miBackup);
        statMenuItem = menu.findItem(R.id.miStat);

        searchMenuItem = menu.findItem(R.id.miSearch);
        // The search view is the action view of the search item; isSearchOpen and the search
        // branch below depend on this assignment.
        searchView = (SearchView) searchMenuItem.getActionView();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending trial and watchdog messages are removed so they cannot run against a destroyed
        // activity and closed database.
        activityHandler.removeMessages(22);
        activityHandler.removeMessages(21);

        if (trackDatabase != null) {
            trackDatabase.close();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int eventId = item.getItemId();
        if (eventId == R.id.miSearch) {
            if (searchView != null) {
                Log.d("ChinaHiking", "SearchView pop soft keyboard---");
                // setIconified(false) expands the search view, and requestFocusFromTouch gives it
                // focus so the soft keyboard can appear.
                searchView.setIconifiedByDefault(true);
                searchView.setFocusable(true);
                searchView.setIconified(false);
                searchView.requestFocusFromTouch();
            }
            return true;
        } else if (eventId == R.id.miGroup) {
            Log.d("ChinaHiking", "GroupMenuItem clicked in Main5");
            // This branch has no return of its own, so after starting the group screen control
            // falls through to the superclass call at the end.
            startActivityForResult(new Intent(this, GroupActivity.class), 193);
        } else if (eventId == R.id.miLiveBroadcast) {
            sendLocationIntent.putExtra("com.example.android.chinahiking.intentExtraName_position", lastLocation);
            startActivity(sendLocationIntent);
            return true;
        } else if (eventId == R.id.miLayer) {
            return true;
        } else if (eventId == R.id.miOfflineReady) {
            mapFragment.prepareOfflineMap();
            return true;
        } else if (eventId == R.id.miRoutePlanning) {
            // Route planning accepts between 1 and 23 selected markers. For example, 0 shows
            // select_markers_first and 30 shows markers_upto_23 with 30 filled in. The trial
            // expiry check runs only after the count passes.
            int pmSum = trackDatabase.getSelectedMarkerCount();
            String warning = null;
            if (pmSum < 1) {
                warning = getString(R.string.select_markers_first);
            } else if (pmSum > 23) {
                warning = getString(R.string.markers_upto_23, pmSum);
            }
            if (warning != null) {
                showSnackbarText(warning);
                return true;
            } else {
                if (AppUtils.isTrialVersion(context)) {
                    if (System.currentTimeMillis() > AppUtils.trialExpiryTime) {
                        showExpiredHint();
                        return true;
                    }
                }
                openMapIfReady();
                return true;
            }
        } else if (eventId == R.id.miImport) {
            startActivity(new Intent(this, ImportActivity.class));
            return true;
        } else if (eventId == R.id.miBackup) {
            startActivity(new Intent(this, BackupActivity.class));
            return true;
        } else if (eventId == R.id.miStat) {
            // Statistics use the same trial gate: an expired trial shows the unlock hint instead
            // of opening the screen.
            if (AppUtils.isTrialVersion(context)) {
                if (System.currentTimeMillis() > AppUtils.trialExpiryTime) {
                    showExpiredHint();
                    return true;
                }
            }
            startActivity(new Intent(this, StatActivity2.class));
            return true;
        } else if (eventId == R.id.miSetting) {
            startActivity(new Intent(this, SettingsActivity3.class));
            return true;
        } else if (eventId == R.id.miHelp) {
            startActivity(new Intent(this, HelpActivity.class));
            return true;
        } else if (eventId == R.id.miFeedback) {
            startActivity(new Intent(this, FeedbackActivity2.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("ChinaHiking", "Main5 onPause---");

    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("ChinaHiking", "Main5 onResume---");
    }


    @Override
    public void onStart() {
        super.onStart();
        // Set before the watchdog is posted, so the 600 ms message sees the activity as started.
        isStarted = true;
        Log.d("ChinaHiking", "Main5 onStart---");
        // Preferences and intervals are reloaded on each start, so changes made in the settings
        // screen take effect when the user returns. Then the service is started at the foreground
        // interval, and the watchdog verifies it afterwards.
        checkGpsEnabled();
        loadLocationPrefs();
        loadPreferences();
        loadIntervals();
        locationServiceIntent.putExtra("com.example.android.chinahiking.intentExtraName_locationInterval", foregroundInterval);
        startLocationService(locationServiceIntent);
        Log.d("ChinaHiking", "Main5:start location service---");
        activityHandler.sendEmptyMessageDelayed(21, 600);// watchdog delayed by 600ms

    }

    @Override
    public void onStop() {
        super.onStop();
        isStarted = false;
        Log.d("ChinaHiking", "Main5 onStop---");
        long liveBroadcastBeginTime = AppUtils.getLongPref(context, "pref_live_broadcast_begin_time", 0L);
        // A live broadcast counts as running when a start time is set with no stop time, or when a
        // stored broadcast begin time is above 10000. In that case the service keeps running at
        // the background interval; otherwise it is told -1 and stopped.
        if ((liveStartTime > 0 && liveStopTime == 0) || liveBroadcastBeginTime > 10000L) {
            Log.d("ChinaHiking", "Main:onPause, LOCATION_BACKGROUND");

            locationServiceIntent.putExtra("com.example.android.chinahiking.intentExtraName_locationInterval", backgroundInterval);
            startLocationService(locationServiceIntent);


        } else {
            Log.d("ChinaHiking", "Main:onPause, GP.LOCATION_INTERVAL_CLOSE");
            locationServiceIntent.putExtra("com.example.android.chinahiking.intentExtraName_locationInterval", -1);
            stopService(locationServiceIntent);
        }
    }


    /**
     * Unit preferences are read and mirrored into MyApplication statics, but the speed and
     * distance factors and the km/h label are set to fixed values here whatever units are chosen.
     */
    private void loadPreferences() {
        SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        // distance format
        distanceUnit = appSharedPrefs.getString("pref_distance_unit", "1");
        speedUnit = appSharedPrefs.getString("pref_speed_unit", "1");
        yardsAndMiles = appSharedPrefs.getBoolean("pref_yards_and_miles", false);
        //keep a copy in MyApplication for convenience use
        MyApplication.distanceUnit = distanceUnit;
        MyApplication.yardsAndMiles = yardsAndMiles;

        speedFactor = 1f;
        distanceFactor = 1f;
        speedUnitLabel = "km/h";

    }

    /**
     * Runs only when the cached id is null or shorter than 2 characters after trimming. An empty
     * stored value causes a new id to be generated and saved. If saving returns a negative count,
     * the error is logged and reported, and the cached id is left unset.
     */
    private void initAid(DatabaseHelper db) {
        if (MyApplication.aid == null || MyApplication.aid.trim().length() < 2) {
            String faid = db.getAid();
            if (faid.equals("")) { // no stored aid, create one
                faid = AppUtils.createAid(this);
                long count = db.setAid(faid);
                if (count >= 0L) {
                    MyApplication.aid = faid;
                } else {
                    Log.e("ChinaHiking", "Error of aid setting:" + count);
                    logEvent("Error_aid" + count);
                }

            } else {
                MyApplication.aid = faid;
            }
            Log.d("ChinaHiking", "faid:" + MyApplication.aid);
        }
    }

    /**
     * A missing preference yields the string defaults "1" and "3". An unparseable value instead
     * leaves the fallbacks 1 and 10 assigned just before each parse.
     */
    private void loadIntervals() {
        String fi = AppUtils.getStringPref(this, "pref_location_interval_foreground", "1");
        String bi = AppUtils.getStringPref(this, "pref_location_interval_background", "3");
        foregroundInterval = 1;
        try {
            foregroundInterval = Integer.parseInt(fi);
        } catch (NumberFormatException nfe) {
            Log.e("ChinaHiking", "NumberFormatException:ForegroundInterval", nfe);
        }
        backgroundInterval = 10;
        try {
            backgroundInterval = Integer.parseInt(bi);
        } catch (NumberFormatException nfe) {
            Log.e("ChinaHiking", "NumberFormatException:BackgroundInterval", nfe);
        }
    }

    /**
     * On API 26 and later a service has to be started with startForegroundService, and the
     * platform then expects it to call startForeground soon after.
     */
    private void startLocationService(Intent locationServiceIntent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(locationServiceIntent);
        } else {
            startService(locationServiceIntent);
        }
    }

    /**
     * Runs on every onStart, so the prompt returns each time the activity starts while GPS is off;
     * the positive button opens the system location settings.
     */
    private void checkGpsEnabled() {
        if (!isGpsEnabled()) {
            AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle(R.string.gpsLocation)
                    .setMessage(R.string.pleaseOpenGps)
                    .setPositiveButton(R.string.open,
                            (dialog, which) -> openLocationSettings(dialog, which))
                    .setNegativeButton(R.string.cancel,
                            (dialog, which) -> dialog.dismiss())
                    .create();
            alertDialog.show();
        }
    }

    private void openLocationSettings(DialogInterface dialog, int which) {
        Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(i);
    }

    /**
     * Stores the default display size in pixels; the values are read once, in onCreate.
     */
    private void readScreenSize() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
    }


}
