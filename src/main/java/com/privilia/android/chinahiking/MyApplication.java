/*
 * Keeps app-wide state in static fields that screens and the location service read and write
 * directly, such as the routes on screen, the markers to share and the recording flags, and copies
 * a few settings into static fields when the process starts.
 */
package com.privilia.android.chinahiking;

import android.app.Application;

import com.privilia.android.chinahiking.bean.MarkerBean;
import com.privilia.android.chinahiking.bean.MyRouteBean;
import com.privilia.android.chinahiking.bean.SharedRouteBean;
import com.privilia.android.chinahiking.record.RouteSource;

import java.util.ArrayList;
import java.util.List;

/**
 * The application: holds the state that the screens hand to each other.
 */
public class MyApplication extends Application {

	/**
	 * Set in onCreate; null if read before the application object is created.
	 */
	private static MyApplication instance;

	public static MyRouteBean currentRoute;
	public static SharedRouteBean currentSharedRoute;
	public static List<MyRouteBean> myRoutes;
	public static List<SharedRouteBean> sharedRoutes;
	public static List<SharedRouteBean> followedRoutes;
	/**
	 * Starts as an empty list so callers can take its size without a null check.
	 */
	public static List<MarkerBean> markers = new ArrayList<MarkerBean>();
	public static RouteSource recordState = RouteSource.NONE;
	public static int screenState;
	public static int uploadCount;
	public static int mainActivityState;
	public static boolean routeListStale;
	public static boolean groupsChanged;
	public static boolean isRecording;
	public static boolean routesImported;
	public static boolean currentRouteStarred;
	/**
	 * Starts true: no recording is under way when the process starts.
	 */
	public static boolean recordingStopped = true;
	public static boolean listNeedsRefresh;
	public static boolean routesChanged;
	/**
	 * The location service sets this false on create and on each start command, and true on
	 * destroy.
	 */
	public static boolean locationServiceDestroyed;
	public static Object cache;

	// set by TrackDatabase while it loads a track
	public static float firstAltitude;
	public static float maxAltitude;
	public static float minAltitude;
	public static float totalClimb;
	public static float totalDescent;

	// settings read at start: pref_dcim_in_photo_path, pref_always_english, pref_distance_unit, pref_yards_and_miles
	public static boolean dcimInPhotoPath;
	public static boolean alwaysEnglish;
	public static String distanceUnit = "1";
	public static boolean yardsAndMiles;

	public static MyApplication getInstance() {
		return instance;
	}

	public static void setRecordingStopped(boolean stopped) {
		recordingStopped = stopped;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// Read once per process start, so a later preference change shows here only if other code
		// reassigns the field.
		dcimInPhotoPath = HikingUtils.getDefaultPrefBoolean(this, "pref_dcim_in_photo_path", false);
		alwaysEnglish = HikingUtils.getDefaultPrefBoolean(this, "pref_always_english", false);
		distanceUnit = HikingUtils.getDefaultPrefString(this, "pref_distance_unit", "1");
		yardsAndMiles = HikingUtils.getDefaultPrefBoolean(this, "pref_yards_and_miles", false);
	}
}
