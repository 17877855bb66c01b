/*
 * Shows live GPS details: fix time, coordinates, speed, altitude, elapsed time, distance, average
 * and maximum speed, plus a route chart once a live track has started. Most state lives in the
 * hosting MainActivity5, such as start and stop times, the last location, number formats and the
 * track database, and the fragment reads it to fill its views. While resumed, position broadcasts
 * arrive through the receiver, update the activity's lastLocation and redraw the views. A handler
 * ticks about once per second, on whole-second boundaries, to refresh the duration, and retries
 * the menu setup until the activity's search view exists. onViewCreated must run before onStart
 * and onResume, because they use the activity, views and receiver it sets up.
 */
package com.privilia.android.chinahiking.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.privilia.android.chinahiking.AppUtils;
import com.privilia.android.chinahiking.R;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;

public class FragmentDetail extends Fragment {

    private static final String TAG = "ChinaHiking";
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String ACTION_POSITION_DISPLAY = "com.privilia.android.chinahiking.positionDisplay";
    private static final String INTENT_EXTRA_POSITION = "com.privilia.android.chinahiking.intentExtraName_position";
    private static final String ROUTE_DISTANCE = "ROUTE_DISTANCE";
    private static final String MAX_SPEED = "MAX_SPEED";
    private static final int MSG_DURATION_INTERVAL = 11;
    private static final int MSG_MENU_ITEM_SET = 12;
    private static final int RED_COLOR = Color.RED;
    private static final int BLACK_COLOR = Color.BLACK;

    /**
     * Cached from the latest location; routeDistance and maxSpeed are read from stored values, not
     * computed here.
     */
    private long gpsTime;
    private double latitude;
    private double longitude;
    private double altitude;
    private float speed;
    private float routeDistance;
    private float maxSpeed;
    /**
     * Placeholder text shown wherever a value is not available.
     */
    private String emptyText;

    private LinearLayout detailsLayout;
    private TableLayout detailsTable;
    private TextView gpsTimeView;
    private TextView gpsSpeedView;
    private TextView durationView;
    private TextView distanceView;
    private TextView distanceUnitView;
    private TextView altitudeView;
    private TextView avgMaxSpeedView;
    private TextView latitudeView;
    private TextView longitudeView;
    private BroadcastReceiver positionReceiver;
    private RouteChart routeChart;
    private MainActivity5 activity;
    private View rootView;
    /**
     * Counts delayed menu retries; it is only ever incremented, so the limit of 20 applies across
     * this fragment instance's whole life.
     */
    private int retryCount = 0;

    /**
     * Delivers the duration ticks and the menu retries back to this fragment through a weak
     * reference.
     */
    protected final Handler handler = new DetailHandler(this);

    public FragmentDetail() {
        // Required empty public constructor
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        Log.d(TAG, "Main:onConfigurationChanged---");
        super.onConfigurationChanged(newConfig);
        int orientationNew = newConfig.orientation;
        applyOrientation(orientationNew);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "FragmentDetail onCreate---");
        if (getArguments() != null) {
            getArguments().getString(ARG_PARAM1);
            getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "FragmentDetail onCreateView---");
        return inflater.inflate(R.layout.fragment_detail, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "FragmentDetail onPause---");
        // Both pending message types are removed so that ticks and retries stop while paused; the
        // receiver is unregistered to match its registration in onResume.
        handler.removeMessages(MSG_DURATION_INTERVAL);
        handler.removeMessages(MSG_MENU_ITEM_SET);
        unregisterPositionReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "FragmentDetail onResume---");
        // The coordinate rows and their hint are shown only when the activity allows latitude and
        // longitude.
        int visible = activity.latLonAllowed ? View.VISIBLE : View.GONE;
        rootView.findViewById(R.id.trllHint).setVisibility(visible);
        rootView.findViewById(R.id.trll).setVisibility(visible);
        registerPositionReceiver();
        // The first tick runs right away; updateDuration then reschedules itself for as long as a
        // live track is running.
        handler.sendEmptyMessage(MSG_DURATION_INTERVAL);
        if (activity.liveStartTime > 0) {
            // The chart is built once; on later resumes it is cleared and reloaded with every
            // stored location from the live start until now.
            if (routeChart == null) {
                routeChart = new RouteChart(activity, rootView, activity.liveStartTime,
                        !activity.distanceUnit.equals("2"), activity.hasAccount);
            } else {
                routeChart.clear();
                routeChart.setStartTime(activity.liveStartTime);
            }
            routeChart.setLocations(activity.trackDatabase.getLocationsBetween(activity.liveStartTime, System.currentTimeMillis()));
        }
        // Shows the last known location immediately instead of waiting for the next broadcast.
        updateLocation(activity.lastLocation);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "FragmentDetail onStart---");
        refreshSearchMenu();
        // Resets the speed, duration and distance views to placeholders; onResume and the position
        // updates then fill them.
        resetDisplay();
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG, "FragmentDetail viewCreated---");
        // The host must be a MainActivity5, because every view update reads its fields.
        activity = (MainActivity5) getActivity();
        activity.hideTabs();
        rootView = view;
        emptyText = getString(R.string.yiheng);
        bindViews(view);
        applyOrientation(activity.resources.getConfiguration().orientation);
        // The receiver is created once here and registered and unregistered on each resume and
        // pause.
        createPositionReceiver();
    }

    private void bindViews(View view) {
        detailsLayout = view.findViewById(R.id.llDetails);
        detailsTable = view.findViewById(R.id.tlDetails);
        gpsTimeView = view.findViewById(R.id.tvGpsTime);
        gpsSpeedView = view.findViewById(R.id.tvGpsSpeed);
        durationView = view.findViewById(R.id.tvDuration);
        distanceView = view.findViewById(R.id.tvDistance);
        distanceUnitView = view.findViewById(R.id.tvDistanceUnit);
        altitudeView = view.findViewById(R.id.tvAltitude);
        avgMaxSpeedView = view.findViewById(R.id.tvAvgMaxSpeed);
        latitudeView = view.findViewById(R.id.tvLatitude);
        longitudeView = view.findViewById(R.id.tvLongitude);
        view.findViewById(R.id.llChart).setVisibility(View.GONE);
        view.findViewById(R.id.chart_zoom_controls).setVisibility(View.GONE);
    }

    private void processMessage(Message msg) {
        switch (msg.what) {
            case MSG_DURATION_INTERVAL:
                updateDuration();
                break;
            case MSG_MENU_ITEM_SET:
                refreshSearchMenu();
                break;
            default:
                Log.v(TAG, "Unhandled message: " + msg.what);
        }
    }

    /**
     * A static class with a weak reference, so pending messages do not keep a destroyed fragment
     * reachable; once the fragment is collected, messages are logged and dropped.
     */
    private static class DetailHandler extends Handler {
        private final WeakReference<FragmentDetail> fragmentRef;

        public DetailHandler(FragmentDetail fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            FragmentDetail fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.processMessage(msg);
            } else {
                Log.e(TAG, "FD: WeakReference is GCed====" + msg.what);
            }
        }
    }

    /**
     * When the search view exists, all menu items are hidden and the retry count is logged.
     * Otherwise the check is retried every 250 ms, up to 20 times (about 5 seconds). The 21st
     * failed check logs a fixed final event, and the post-increment leaves retryCount at 21.
     */
    private void refreshSearchMenu() {
        if (activity.searchView != null) {
            activity.hideAllMenuItems();
            activity.logEvent("MiDetail_" + retryCount);
            Log.d(TAG, "FD:setSearchViewListenerAndMenuItemVisibility: " + retryCount);
        } else if (retryCount++ < 20) {
            handler.sendEmptyMessageDelayed(MSG_MENU_ITEM_SET, 250);
        } else {
            activity.logEvent("MiDetail_21");
            Log.e(TAG, "FD:setSearchViewListenerAndMenuItemVisibility: 21");
        }
    }

    private void resetDisplay() {
        avgMaxSpeedView.setText(emptyText);
        durationView.setText(emptyText);
        updateDistance(0);
    }

    private void updateDuration() {
        // Runs only while a live track has started and not stopped, so the self-rescheduling loop
        // ends once the track stops.
        if (activity.liveStartTime != 0L && activity.liveStopTime <= 0L) {
            long currentTime = System.currentTimeMillis();
            // lastSeenTime is subtracted from the wall time elapsed since the live start.
            long duration = currentTime - activity.liveStartTime - activity.lastSeenTime;
            // Delay until the next whole second: at a duration of 12,340 ms the remainder is 340,
            // so the next tick comes 660 ms later, at 13,000 ms.
            long fractionOfSecondMillis = 1000L - duration % 1000L;

            float avgSpeed = 0;
            if (duration > 0) {
                // Metres times 3600 divided by milliseconds gives km/h: 1000 m over 600,000 ms
                // gives 6 km/h. A zero or negative duration leaves the average at 0.
                avgSpeed = routeDistance * 3600 / duration;
            }
            avgMaxSpeedView.setText(activity.getString(R.string.avg_max_speed_value,
                    activity.formatSpeed(avgSpeed), activity.formatSpeed(maxSpeed)));

            String elapsedTime = AppUtils.formatDuration(duration);
            durationView.setText(elapsedTime);
            updateDistance(routeDistance);
            handler.sendEmptyMessageDelayed(MSG_DURATION_INTERVAL, fractionOfSecondMillis);
        }
    }

    /**
     * Below 0.01 m it shows "-" with no unit; below 1000 it shows metres with two decimals; below
     * 10,000 it shows km with one decimal (2,345 m becomes 2.3); at or above that it shows whole
     * km (12,600 m becomes 13).
     */
    protected void updateDistance(float distance) {
        String s;
        if (distance < 0.01f) {
            s = "-";
            distanceView.setText(s);
            distanceUnitView.setText(R.string.empty);
        } else if (distance < 1000f) {
            s = activity.twoDecimalFormat.format(distance);
            distanceView.setText(s);
            distanceUnitView.setText(R.string.unit_meter);
        } else {
            DecimalFormat decimalFormat;
            if (distance < 10000f) {
                decimalFormat = activity.oneDecimalFormat;
            } else {
                decimalFormat = activity.wholeFormat;
            }
            s = decimalFormat.format(distance / 1000f);
            distanceView.setText(s);
            distanceUnitView.setText(R.string.unit_kilometer);
        }
    }

    private void applyOrientation(int newOrientation) {
        // Landscape puts the table beside the chart, portrait stacks them; any other orientation
        // value leaves the layout and margins untouched.
        if (newOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            Log.d(TAG, "landscape orientation---");
            detailsLayout.setOrientation(LinearLayout.HORIZONTAL);
            detailsTable.setGravity(Gravity.CENTER_VERTICAL);
        } else if (newOrientation == Configuration.ORIENTATION_PORTRAIT) {
            Log.d(TAG, "portrait orientation---");
            detailsLayout.setOrientation(LinearLayout.VERTICAL);
            detailsTable.setGravity(Gravity.CENTER_HORIZONTAL);
        } else {
            return;
        }

        // to make chart size change to adapt the orientation change---
        detailsLayout.requestLayout();

        updateLayoutMargins();

    }

    private void updateLayoutMargins() {
        int orientation = activity.resources.getConfiguration().orientation;
        LinearLayout.LayoutParams LP;
        // Portrait with a live track has to wait for the table to be measured, so the margins are
        // set later in a layout listener and the method returns early.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (activity.liveStartTime != 0) {
                // wait until the table has been laid out so its measured height is known---
                detailsTable.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (detailsTable.getMeasuredWidth() > 0) {
                            // The listener removes itself on the first layout with a measured
                            // width, so the margins are computed once for each call.
                            detailsTable.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            // getMeasuredWidth() executed on the main UI thread, no need to run on ui.
                            int detailsHeight = detailsTable.getMeasuredHeight();
                            // The chart is taken to be square, as tall as the screen is wide.
                            int chartHeight = activity.screenWidth;
                            int emptyBuffer = (int) AppUtils.dpToPx(activity.displayDensity, 90);

                            // how many pixels are left, a third of them goes to each of the margins---
                            int restOfHeight = activity.screenHeight - emptyBuffer - detailsHeight - chartHeight;
                            LinearLayout.LayoutParams layoutParamsDetails = (LinearLayout.LayoutParams) detailsTable.getLayoutParams();
                            LinearLayout llChart = rootView.findViewById(R.id.llChart);
                            LinearLayout.LayoutParams layoutParamsChart = (LinearLayout.LayoutParams) llChart.getLayoutParams();

                            int marginTop = 0;
                            int marginBottom;
                            if (restOfHeight > 0) {
                                marginTop = restOfHeight / 3;
                            } else {
                                marginTop = 6;
                            }
                            marginBottom = marginTop;

                            layoutParamsDetails.setMargins(0, marginTop, 0, marginBottom);
                            detailsTable.setLayoutParams(layoutParamsDetails);

                            // The chart gets the same bottom margin as the table, so the spacing
                            // stays even down the screen.
                            layoutParamsChart.setMargins(0, 0, 0, marginBottom);
                            llChart.setLayoutParams(layoutParamsChart);
                        }
                    }
                });
                return;
            }
            // Without a live track the chart is not laid out, so the table only gets a 24 dp top
            // margin.
            LP = (LinearLayout.LayoutParams) detailsTable.getLayoutParams();
            LP.setMargins(0, (int) AppUtils.dpToPx(activity.displayDensity, 24), 0, 0);
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            LP = (LinearLayout.LayoutParams) detailsTable.getLayoutParams();
            // Landscape with a live track uses 10 dp side margins on the table and clears the
            // chart's margins.
            if (activity.liveStartTime != 0) {
                int left = (int) AppUtils.dpToPx(activity.displayDensity, 10);
                int right = left;
                LP.setMargins(left, 0, right, 0);
                detailsTable.setLayoutParams(LP);
                LinearLayout llChart = rootView.findViewById(R.id.llChart);

                LinearLayout.LayoutParams ChartLayoutParams = (LinearLayout.LayoutParams)
                        llChart.getLayoutParams();
                ChartLayoutParams.setMargins(0, 0, 0, 0);
                llChart.setLayoutParams(ChartLayoutParams);
                return;
            }
            LP.setMargins((int) AppUtils.dpToPx(activity.displayDensity, 24), 0, 0, 0);
        } else {
            return;
        }
        detailsTable.setLayoutParams(LP);
    }

    private void updateLocation(Location position) {
        // A null location, for example when there is no fix yet, leaves every view as it is.
        if (position == null) {
            return;
        }
        gpsTime = position.getTime();
        latitude = position.getLatitude();
        longitude = position.getLongitude();
        altitude = position.getAltitude();
        // Converts m/s to km/h: 10 m/s becomes 36 km/h.
        speed = position.getSpeed() * 3.6f;
        routeDistance = AppUtils.getFloat(activity, ROUTE_DISTANCE, 0f);
        maxSpeed = AppUtils.getFloat(activity, MAX_SPEED, 0f);

        gpsTimeView.setText(AppUtils.formatTime(gpsTime, 19, true, activity.timeFormatOption));
        latitudeView.setText(activity.sixDecimalFormat.format(latitude));
        longitudeView.setText(activity.sixDecimalFormat.format(longitude));
        if (position.hasSpeed()) {
            gpsSpeedView.setText(activity.formatSpeedWithUnit(speed));
            // The speed turns red at or above the activity's threshold and is black otherwise.
            gpsSpeedView.setTextColor(speed >= activity.maxSpeedThreshold ? RED_COLOR : BLACK_COLOR);
        } else {
            gpsSpeedView.setText(emptyText);
        }

        // The calibration offset is added to the altitude, the sum is multiplied by
        // activity.speedFactor and truncated to an int.
        altitudeView.setText(position.hasAltitude() ?
                getString(R.string.altitude_value, (int) ((altitude + activity.altitudeCalibration) *
                        activity.speedFactor)) : emptyText);
        // Duration and chart points update only during a running live track; before any live start
        // the duration shows the placeholder.
        if (activity.liveStartTime > 0) {
            if (activity.liveStopTime == 0) {
                updateDuration();
                if (routeChart != null) {
                    routeChart.addLocation(position);
                }
            }
        } else {
            durationView.setText(emptyText);
        }
    }

    private void registerPositionReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_POSITION_DISPLAY);
        // Registers through the activity's LocalBroadcastManager, so only broadcasts sent within
        // the app process arrive.
        activity.localBroadcastManager.registerReceiver(positionReceiver, intentFilter);
    }

    private void createPositionReceiver() {
        positionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (ACTION_POSITION_DISPLAY.equals(intent.getAction())) {
                    // The location is stored on the activity, so a later onResume can redraw it
                    // without waiting for a new broadcast.
                    activity.lastLocation = intent.getParcelableExtra(INTENT_EXTRA_POSITION);
                    updateLocation(activity.lastLocation);
                }
            }
        };
    }

    private void unregisterPositionReceiver() {
        activity.localBroadcastManager.unregisterReceiver(positionReceiver);
    }
}
