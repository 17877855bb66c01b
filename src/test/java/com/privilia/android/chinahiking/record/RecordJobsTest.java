/*
 * Drives MainActivity4 under Robolectric the way a user would. It grants permissions, starts the
 * screen from the intent PermissionActivity launches, sends simulated GPS locations through the
 * shadow LocationManager and clicks views. It then checks the database, the views and the map
 * state. After startup and after each click, runService replays every start the screen requested
 * for the APL location service into one ServiceController. Screens opened for a result are built
 * from the captured intent, driven by a callback, and their result is handed back through answer.
 * Tables are emptied before each test, and the activity and service are destroyed after it.
 */
package com.privilia.android.chinahiking.record;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.MyLocationStyle;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.privilia.android.chinahiking.APL;
import com.privilia.android.chinahiking.HikingUtils;
import com.privilia.android.chinahiking.LongPressRouteListActivity;
import com.privilia.android.chinahiking.MyApplication;
import com.privilia.android.chinahiking.PermissionActivity;
import com.privilia.android.chinahiking.R;
import com.privilia.android.chinahiking.RoutePlanningActivity2;
import com.privilia.android.chinahiking.TrackDatabase;
import com.privilia.android.chinahiking.bean.MarkerBean;
import com.privilia.android.chinahiking.bean.MyRouteBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

/** The main screen's jobs, as a user runs them: started from the launcher, fed by GPS fixes. */
@RunWith(RobolectricTestRunner.class)
public class RecordJobsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<MainActivity4> controller;
	/**
	 * Built from the first queued start intent and reused for every later one, so all starts reach
	 * the same service instance; it stays null until then, which finish checks.
	 */
	private ServiceController<APL> service;
	private MainActivity4 main;

	/**
	 * Grants both permissions before the launcher is built, then builds the main screen from the
	 * plain activity intent the launcher started.
	 */
	private void start() {
		shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, WRITE_EXTERNAL_STORAGE);
		PermissionActivity launcher = Robolectric.buildActivity(PermissionActivity.class).setup().get();
		shadowOf(launcher).getNextStartedActivityForResult();
		controller = Robolectric.buildActivity(MainActivity4.class, shadowOf(launcher).getNextStartedActivity()).setup();
		main = controller.get();
		// Idling first runs the work the startup posted, so any service start it requests is
		// queued before runService drains the queue.
		idle();
		runService();
	}

	/** Runs the location service with each start the screen asked for. */
	private void runService() {
		// Drains every queued start. The first intent also creates the service, and each intent,
		// the first included, is delivered as a start command with flags 0 and start id 1.
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
			if (service == null) service = Robolectric.buildService(APL.class, started).create();
			service.withIntent(started).startCommand(0, 1);
		}
	}

	/** The open database outlives a test (static helper): each test starts with empty tables. */
	@Before
	public void emptyTables() {
		TrackDatabase database = new TrackDatabase(app);
		database.open();
		// Rows are deleted but the tables are kept.
		for (String table : new String[] {"tRoute", "tPosition", "tMarker", "tRoutePause"}) database.execSql("delete from " + table);
		database.closeDatabase();
	}

	@After
	public void finish() {
		// The guards let teardown run when a test never reached start, or when no service start
		// was ever requested.
		if (controller != null) controller.pause().stop().destroy();
		if (service != null) service.destroy();
	}

	private static void idle() {
		// Runs every task due now on the main looper without moving its clock forward; fix also
		// moves it by a second.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Builds a GPS location at a fixed 120 m altitude, which is the "~120" the altitude view
	 * shows, stamped with the current elapsed real time. It hands the location to the registered
	 * listeners, then advances the main looper one second so delayed work queued by the update
	 * runs.
	 */
	private void fix(double lat, double lng, long time, float speed) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setAltitude(120);
		location.setSpeed(speed);
		location.setTime(time);
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private void click(int id) {
		main.findViewById(id).performClick();
		idle();
		runService();
	}

	/**
	 * Step n is n seconds after begin and n × 0.00005° north of 30.0°, about 5.56 m per step, at
	 * 5.5 m/s. For example, walk(3, b) sends 30.00015° at b + 3000 ms and returns that time.
	 */
	private long walk(int step, long begin) {
		long time = begin + step * 1000L;
		fix(30.0 + step * 0.00005, 120.0, time, 5.5f);
		return time;
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/**
	 * Reads the snackbar text from the window's decor view, or returns null when no snackbar view
	 * is there.
	 */
	private String snackbar() {
		TextView shown = main.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
		return shown == null ? null : shown.getText().toString();
	}

	@Test
	public void recordPauseResumeStopAndSave() throws Exception {
		start();
		fix(30.0, 120.0, System.currentTimeMillis(), 5.5f);
		click(R.id.ivStartRecording);
		// begin anchors every later location time, so the walks below are dated 1 s, 2 s and 3 s
		// after the recording start.
		long begin = main.routeBeginTime;
		assertEquals(View.VISIBLE, main.findViewById(R.id.ivStopRecording).getVisibility());
		for (int i = 1; i <= 3; i++) walk(i, begin);
		// The fourth location repeats step 3's place at zero speed half a second later, and the
		// stored count stays at three.
		fix(30.00015, 120.0, begin + 3500L, 0f);
		assertEquals(3, main.database.countPositionsSince(begin));
		// Worked: three steps of about 5.56 m make 16.7 m, shown rounded as 17. Also, 5.5 m/s is
		// 19.8 km/h, which is why the speed text ends in "/20".
		assertEquals("17", text(R.id.tvDistance));
		assertEquals("~120", text(R.id.tvAltitude));
		assertTrue(text(R.id.tvAvgMaxSpeed).endsWith("/20"));
		assertTrue(text(R.id.tvDuration).startsWith("00:00:0"));

		// Pressing the record button again while recording pauses it and sets pauseFromTime. The
		// 1.1 s sleep gives the pause real wall-clock length, and a location sent while paused
		// must not move the duration text.
		click(R.id.ivStartRecording);
		assertTrue(main.pauseFromTime > 0);
		String paused = text(R.id.tvDuration);
		Thread.sleep(1100);
		walk(4, begin);
		assertEquals(paused, text(R.id.tvDuration));
		// A third press resumes, and steps 5 and 6 are sent after it.
		click(R.id.ivStartRecording);
		walk(5, begin);
		long last = walk(6, begin);
		assertEquals(4, main.database.countPositionsSince(begin));
		while (System.currentTimeMillis() <= last) Thread.sleep(50);
		// Recreating the activity must keep the recording: the same begin time, with the four
		// stored points drawn again on the route overlay.
		controller.recreate();
		main = controller.get();
		idle();
		assertEquals(begin, main.routeBeginTime);
		assertEquals(4, main.routeOverlay.pointCount());

		// Stopping opens SaveRouteInfoActivity for a result; spinner position 2 ends up stored as
		// route type 1003.
		click(R.id.ivStopRecording);
		answer(SaveRouteInfoActivity.class, save -> {
			((TextView) save.findViewById(R.id.etRouteName)).setText("Lake loop");
			((TextView) save.findViewById(R.id.etRouteDesc)).setText("Along the shore");
			((Spinner) save.findViewById(R.id.spRouteType)).setSelection(2);
			idle();
			save.findViewById(R.id.btnSave).performClick();
		});

		MyRouteBean route = main.database.getMyRoutes(1).get(0);
		assertEquals("Lake loop", route.getRouteName());
		assertEquals("Along the shore", route.getRouteDesc());
		assertEquals(1003, route.getRouteType());
		// The expected distance is five steps of about 5.56 m, so 27.8 m, with a 0.2 m tolerance.
		assertEquals(5 * 5.56f, route.getDistance(), 0.2f);
		// End minus begin minus the stored duration must be at least the 1.1 s slept while paused,
		// so paused time is left out of the duration.
		assertTrue(route.getEndTime() - route.getBeginTime() - route.getDuration() >= 1100);
		assertEquals("Lake loop", ((MyRouteBean) ((ListView) main.findViewById(R.id.lvRouteList)).getAdapter().getItem(0)).getRouteName());
		assertEquals(main.getString(R.string.routeSaved), snackbar());
	}

	@Test
	public void stopWhilePausedSavesDurationWithoutTheOpenPause() throws Exception {
		start();
		fix(30.0, 120.0, System.currentTimeMillis(), 5.5f);
		click(R.id.ivStartRecording);
		long begin = main.routeBeginTime;
		for (int i = 1; i <= 3; i++) walk(i, begin);
		click(R.id.ivStartRecording);
		assertTrue(main.pauseFromTime > 0);
		Thread.sleep(1500);

		click(R.id.ivStopRecording);
		answer(SaveRouteInfoActivity.class, save -> save.findViewById(R.id.btnSave).performClick());

		MyRouteBean route = main.database.getMyRoutes(1).get(0);
		assertTrue(route.getEndTime() - route.getBeginTime() - route.getDuration() >= 1500);
	}

	/**
	 * A press and release 10 ms apart at the map view's centre, which makes a short tap; after it
	 * the marking panel is expected to show.
	 */
	private void tapMapCentre() {
		View map = main.findViewById(R.id.map);
		float x = map.getWidth() / 2f, y = map.getHeight() / 2f;
		map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	/** Runs the screen started for a result as the user would and hands its answer back. */
	private <T extends Activity> void answer(Class<T> screen, Consumer<T> user) {
		// Throws NullPointerException when main has not started a screen for a result, since the
		// shadow then returns null.
		Intent ask = shadowOf(main).getNextStartedActivityForResult().intent;
		T shown = Robolectric.buildActivity(screen, ask).setup().get();
		user.accept(shown);
		idle();
		// The result code and intent the built screen set are passed back to main as if that
		// screen had finished. Idling before and after lets both screens' posted work run.
		shadowOf(main).receiveResult(ask, shadowOf(shown).getResultCode(), shadowOf(shown).getResultIntent());
		idle();
	}

	private MarkerBean listedMarker(int position) {
		return (MarkerBean) ((ListView) main.findViewById(R.id.lvMarkerList)).getAdapter().getItem(position);
	}

	private void clickInfoWindow() {
		ViewGroup map = main.findViewById(R.id.map);
		// Clicks the map view's last child, which these tests use as the info window of the tapped
		// marker.
		map.getChildAt(map.getChildCount() - 1).performClick();
		idle();
	}

	@Test
	public void markNameRecolourAndDelete() {
		start();
		tapMapCentre();
		assertEquals(View.VISIBLE, main.findViewById(R.id.llMarking).getVisibility());
		click(R.id.ivAcceptMarking);
		// The callback names the marker and picks colour row child 1, which comes back as stored
		// colour 1; in the edit below, child 2 gives 2.
		answer(LongPressRouteListActivity.class, named -> {
			((TextView) named.findViewById(R.id.etName)).setText("Spring");
			((ViewGroup) named.findViewById(R.id.llMarkerColor)).getChildAt(1).performClick();
			named.findViewById(R.id.btnConfirm).performClick();
		});
		assertEquals(View.GONE, main.findViewById(R.id.llMarking).getVisibility());
		// The time range 0 to Long.MAX_VALUE takes every marker regardless of when it was made.
		List<MarkerBean> stored = main.database.getMarkers(0, Long.MAX_VALUE, 1);
		assertEquals(1, stored.size());
		assertEquals("Spring", stored.get(0).getTitle());
		assertEquals(1, stored.get(0).getColor());
		assertEquals("Spring", listedMarker(0).getTitle());

		// Tapping the same spot again and then clicking the info window opens the marker screen
		// again, this time to edit.
		tapMapCentre();
		clickInfoWindow();
		answer(LongPressRouteListActivity.class, edit -> {
			edit.findViewById(R.id.llEdit).performClick();
			((TextView) edit.findViewById(R.id.etName)).setText("Cold spring");
			((ViewGroup) edit.findViewById(R.id.llMarkerColor)).getChildAt(2).performClick();
			edit.findViewById(R.id.btnConfirm).performClick();
		});
		stored = main.database.getMarkers(0, Long.MAX_VALUE, 1);
		assertEquals("Cold spring", stored.get(0).getTitle());
		assertEquals(2, stored.get(0).getColor());
		assertEquals("Cold spring", listedMarker(0).getTitle());

		// Sends a location 0.1° north before walking navigation is requested; the result text must
		// then begin with the walk label.
		fix(30.1, 120.0, System.currentTimeMillis(), 0f);
		clickInfoWindow();
		answer(LongPressRouteListActivity.class, navigate -> {
			navigate.findViewById(R.id.llNavigate).performClick();
			navigate.findViewById(R.id.ivWalk).performClick();
			navigate.findViewById(R.id.btnConfirm).performClick();
		});
		assertTrue(text(R.id.tvNavigateResult).startsWith(main.getString(R.string.walk) + ": "));

		clickInfoWindow();
		answer(LongPressRouteListActivity.class, delete -> {
			delete.findViewById(R.id.llDelete).performClick();
			delete.findViewById(R.id.btnConfirm).performClick();
		});
		// Deleting must clear both the table and the marker list adapter.
		assertEquals(0, main.database.getMarkers(0, Long.MAX_VALUE, 1).size());
		assertEquals(0, ((ListView) main.findViewById(R.id.lvMarkerList)).getAdapter().getCount());
	}

	private static Object field(Object owner, String name) throws ReflectiveOperationException {
		// getDeclaredField looks only at the owner's runtime class, not its superclasses, so a
		// field declared in a parent class throws NoSuchFieldException.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	private static Address place(String line, double lat, double lng) {
		Address address = new Address(Locale.US);
		address.setAddressLine(0, line);
		address.setLatitude(lat);
		address.setLongitude(lng);
		return address;
	}

	/** Sets what the place search finds (Robolectric's geocoder answers per instance), then submits the query in the toolbar. */
	private void search(String query, Address... found) throws ReflectiveOperationException {
		// The geocoder sits two private fields deep, under main's geocodeSearch, and the shadow of
		// that exact instance is the one primed.
		Geocoder geocoder = (Geocoder) field(field(main, "geocodeSearch"), "geocoder");
		shadowOf(geocoder).setFromLocation(Arrays.asList(found));
		// Passing true to setQuery submits the query, and the idle that follows lets the search
		// finish.
		Toolbar toolbar = main.findViewById(R.id.toolbar);
		((SearchView) toolbar.getMenu().findItem(R.id.miSearch).getActionView()).setQuery(query, true);
		idle();
	}

	@Test
	public void searchPlaceOneHitSeveralHitsAndOffline() throws Exception {
		start();
		// With one hit, a marker is stored straight away, titled with the query rather than the
		// address line.
		search("West Lake", place("West Lake, Hangzhou", 30.25, 120.14));
		List<MarkerBean> stored = main.database.getMarkers(0, Long.MAX_VALUE, 1);
		assertEquals(1, stored.size());
		assertEquals("West Lake", stored.get(0).getTitle());
		assertEquals(30.25, stored.get(0).getLatitude(), 1e-6);

		// With two hits, a choice dialog lists them numbered from 1. Picking index 1 stores Tai
		// Lake, which then comes first from getMarkers.
		search("Lake", place("West Lake, Hangzhou", 30.25, 120.14), place("Tai Lake, Wuxi", 31.2, 120.2));
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("2. Tai Lake, Wuxi", shadowOf(choice).getItems()[1].toString());
		shadowOf(choice).clickOnItem(1);
		idle();
		stored = main.database.getMarkers(0, Long.MAX_VALUE, 1);
		assertEquals(2, stored.size());
		assertEquals(31.2, stored.get(0).getLatitude(), 1e-6);

		// With no active network, the search stops at the connect hint and the marker count stays
		// at two.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		search("Tai Lake", place("Tai Lake, Wuxi", 31.2, 120.2));
		assertEquals(main.getString(R.string.connect_to_interent), snackbar());
		assertEquals(2, main.database.getMarkers(0, Long.MAX_VALUE, 1).size());
	}

	@Test
	public void planRouteThroughSelectedMarkersWithHintsForNoneAndTooMany() throws Exception {
		TrackDatabase markers = new TrackDatabase(app);
		markers.open();
		long now = System.currentTimeMillis();
		// Twenty-four markers, 1 ms apart, with marker i at 30.0 + 0.001·i°. The planning screen
		// later shows rows 0 and 2 as Marker 23 (30.023°) and Marker 21 (30.021°).
		for (int i = 0; i < 24; i++) markers.saveMarker(now - 60000L + i, 30.0 + 0.001 * i, 120.0, "Marker " + i, 0);
		markers.closeDatabase();
		start();
		fix(30.0, 120.0, System.currentTimeMillis(), 0f);

		// With nothing selected, the navigate button only shows the select-markers hint.
		click(R.id.btnNavigateMarkers);
		assertEquals(main.getString(R.string.select_markers_first), snackbar());
		((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.navigation_list);
		click(R.id.tvMarkerList);
		click(R.id.btnSelectAllMarkers);
		click(R.id.btnNavigateMarkers);
		// Selecting all 24 exceeds the count in markers_upto_23, so only the hint shows and no
		// planning screen starts.
		assertEquals(main.getString(R.string.markers_upto_23, 24), snackbar());
		assertEquals(null, shadowOf(main).getNextStartedActivityForResult());

		// A second press of the select-all button clears the selection before two rows are picked.
		click(R.id.btnSelectAllMarkers);
		ListView list = main.findViewById(R.id.lvMarkerList);
		list.performItemClick(list.getChildAt(0), 0, 0);
		list.performItemClick(list.getChildAt(2), 2, 0);
		click(R.id.btnNavigateMarkers);
		answer(RoutePlanningActivity2.class, planning -> {
			assertEquals("Marker 23, Marker 21", ((TextView) planning.findViewById(R.id.tvPassby)).getText().toString());
			planning.findViewById(R.id.ivDriving).performClick();
			planning.findViewById(R.id.btnNavigate).performClick();
		});
		// The expected route goes from the 30.0° location out to Marker 23 and back to Marker 21.
		// That is about 2550 m plus 222 m, roughly 2.77 km, and at the 12.5 m/s used here about
		// 222 s.
		float[] out = new float[1], back = new float[1];
		Location.distanceBetween(30.0, 120.0, 30.023, 120.0, out);
		Location.distanceBetween(30.023, 120.0, 30.021, 120.0, back);
		float metres = out[0] + back[0];
		assertEquals(main.getString(R.string.drive) + ": " + new DecimalFormat("##0.00").format(metres / 1000f) + "km,  "
				+ HikingUtils.formatDuration(Math.round(metres / 12.5f)), text(R.id.tvNavigateResult));
		// polylines is AMap's private list, read by reflection; the planned route must be on it.
		assertTrue(((List<?>) field(main.aMap, "polylines")).size() > 0);

		// Clear map in the settings panel must hide the result text and remove every polyline.
		click(R.id.ivSetting);
		click(R.id.tvClearMap);
		assertEquals(View.GONE, main.findViewById(R.id.tvNavigateResult).getVisibility());
		assertEquals(0, ((List<?>) field(main.aMap, "polylines")).size());
	}

	@Test
	public void planRouteBeforeAnyFixPassesByEveryMarkerBetweenFromAndTo() throws Exception {
		TrackDatabase markers = new TrackDatabase(app);
		markers.open();
		// Markers dated now plus 0–2 ms, with no location sent before planning.
		for (int i = 0; i < 3; i++) markers.saveMarker(System.currentTimeMillis() + i, 30.0 + 0.001 * i, 120.0, "Marker " + i, 0);
		markers.closeDatabase();
		start();
		((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.navigation_list);
		click(R.id.tvMarkerList);
		click(R.id.btnSelectAllMarkers);
		click(R.id.btnNavigateMarkers);
		// Read after the navigate click and before the planning screen is answered; its first
		// entry's coordinates, to six decimals and joined by ';', must be the fourth navigation
		// parameter.
		MarkerBean first = MyApplication.markers.get(0);
		answer(RoutePlanningActivity2.class, planning -> {
			((Spinner) planning.findViewById(R.id.spFrom)).setSelection(1);
			idle();
			planning.findViewById(R.id.ivWalking).performClick();
			planning.findViewById(R.id.btnNavigate).performClick();
			// The result intent is read inside the callback, before answer passes it back to main.
			String[] params = shadowOf(planning).getResultIntent().getStringArrayExtra("com.privilia.android.chinahiking.navigationParams");
			DecimalFormat coordinates = new DecimalFormat("##0.000000");
			assertEquals(coordinates.format(first.getLatitude()) + ";" + coordinates.format(first.getLongitude()), params[3]);
		});
	}

	@Test
	public void settingsPanelChoicesAreKeptAndApplied() throws Exception {
		start();
		click(R.id.ivSetting);
		assertEquals(View.VISIBLE, main.findViewById(R.id.svSetting).getVisibility());
		click(R.id.cbxMapModeNight);
		assertTrue(prefs().getBoolean("pref_night_mode", false));
		// Choosing satellite leaves the night preference false, even though its checkbox was
		// clicked only once.
		click(R.id.rbMapTypeSatellite);
		click(R.id.cbxMapModeTraffic);
		click(R.id.cbxAlwaysCenter);
		click(R.id.cbxAlignBearing);
		click(R.id.cbxVoice);
		click(R.id.tvShowZoomButton);
		assertEquals(2, prefs().getInt("pref_map_type", 1));
		assertEquals(false, prefs().getBoolean("pref_night_mode", true));
		assertEquals(true, prefs().getBoolean("pref_is_traffic", false));
		// pref_always_center reads false after one click, even with true as the fallback.
		assertEquals(false, prefs().getBoolean("pref_always_center", true));
		assertEquals(true, prefs().getBoolean("pref_rotate_by_bearing", false));
		assertEquals(true, prefs().getBoolean("pref_show_zoom_button", false));
		// The voice checkbox writes its frequency to the default preferences, not to the named
		// file that prefs reads.
		assertEquals("4", PreferenceManager.getDefaultSharedPreferences(app).getString("pref_voice_frequency", "0"));
		assertMapApplied();

		// After recreation, the voice box and every map setting must come back from the stored
		// preferences.
		controller.recreate();
		main = controller.get();
		idle();
		assertTrue(((CheckBox) main.findViewById(R.id.cbxVoice)).isChecked());
		assertMapApplied();
	}

	private SharedPreferences prefs() {
		// Mode 0 is Context.MODE_PRIVATE.
		return app.getSharedPreferences("com.privilia.android.chinahiking.prefs", 0);
	}

	/** Satellite map with traffic, rotated by bearing without centring (location type 7), my-location and zoom buttons shown. */
	private void assertMapApplied() throws ReflectiveOperationException {
		assertEquals(AMap.MAP_TYPE_SATELLITE, main.aMap.getMapType());
		assertEquals(true, field(main.aMap, "trafficEnabled"));
		assertEquals(7, ((MyLocationStyle) field(main.aMap, "myLocationStyle")).getMyLocationType());
		assertEquals(true, field(main.aMap.getUiSettings(), "myLocationButtonEnabled"));
		assertEquals(true, field(main.aMap.getUiSettings(), "zoomControlsEnabled"));
	}

	@Test
	public void stopWithOnePointDeletesTheRouteAndAutoSaveNamesIt() throws Exception {
		start();
		fix(30.0, 120.0, System.currentTimeMillis(), 5.5f);
		click(R.id.ivStartRecording);
		// A single step after start leaves too few points: stop shows the no-points hint, stores
		// no route and hides the stop button.
		walk(1, main.routeBeginTime);
		click(R.id.ivStopRecording);
		assertEquals(main.getString(R.string.noPoints_saveRouteFailed), snackbar());
		assertEquals(0, main.database.getMyRoutes(10).size());
		assertEquals(View.GONE, main.findViewById(R.id.ivStopRecording).getVisibility());

		// With auto-save on, stop saves without opening the save screen and names the route with
		// the routeNameBeginFrom text and a space.
		HikingUtils.setDefaultPrefBoolean(app, "pref_auto_save_route_when_stopped", true);
		click(R.id.ivStartRecording);
		walk(2, main.routeBeginTime);
		long last = walk(3, main.routeBeginTime);
		while (System.currentTimeMillis() <= last) Thread.sleep(50);
		click(R.id.ivStopRecording);
		assertEquals(null, shadowOf(main).getNextStartedActivityForResult());
		assertTrue(main.database.getMyRoutes(10).get(0).getRouteName().startsWith(main.getString(R.string.routeNameBeginFrom) + " "));
		assertEquals(main.getString(R.string.routeSaved), snackbar());
	}
}
