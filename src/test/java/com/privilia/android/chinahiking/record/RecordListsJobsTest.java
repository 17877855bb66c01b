/*
 * Drives MainActivity4 under Robolectric, built directly without the launcher or the location
 * service, against a TrackDatabase the test opens for itself. Routes, markers and shared routes
 * are written straight into the tables. The lists tab, map, photo and follow flows are run through
 * views and through screens opened for a result. Results are read back from the database, the list
 * adapters, and AMap's private markers and polylines lists. MyApplication.recordState is static,
 * so it is reset before each test along with the tables.
 */
package com.privilia.android.chinahiking.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.Polyline;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.privilia.android.chinahiking.HikingUtils;
import com.privilia.android.chinahiking.LongPressRouteListActivity;
import com.privilia.android.chinahiking.MyApplication;
import com.privilia.android.chinahiking.R;
import com.privilia.android.chinahiking.TrackDatabase;
import com.privilia.android.chinahiking.bean.MarkerBean;
import com.privilia.android.chinahiking.bean.MyRouteBean;
import com.privilia.android.chinahiking.bean.SharedRouteBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaStore;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

/** The main screen's lists tab, photo, follow and trial gating, as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class RecordListsJobsTest {
	/**
	 * One minute in milliseconds, the spacing of stored route points.
	 */
	private static final long MIN = 60000L;
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Opened before each test and closed after it; used to seed and check rows.
	 */
	private final TrackDatabase db = new TrackDatabase(app);
	/**
	 * About a day before this test instance was made. Stored route and marker times are offsets
	 * from it, so they lie in the past.
	 */
	private final long day = System.currentTimeMillis() - 86400000L;
	private ActivityController<MainActivity4> controller;
	private MainActivity4 main;

	@Before
	public void emptyTables() {
		db.open();
		for (String table : "tRoute tPosition tMarker tInAppShareRoute tShareRouteMarker".split(" ")) db.execSql("delete from " + table);
		// Otherwise a follow request left by one test would carry into the next.
		MyApplication.recordState = RouteSource.NONE;
	}

	@After
	public void finish() {
		if (controller != null) controller.pause().stop().destroy();
		db.closeDatabase();
	}

	private void start() {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		controller = Robolectric.buildActivity(MainActivity4.class).setup();
		main = controller.get();
		// Two seconds of looper time let delayed startup work run before the test acts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	/** A GPS fix heading north at walking speed. */
	private static Location point(double lat, double lng, long time) {
		Location point = new Location(LocationManager.GPS_PROVIDER);
		point.setLatitude(lat);
		point.setLongitude(lng);
		// Heading 0° at 1.5 m/s, with the time given by the caller.
		point.setBearing(0f);
		point.setSpeed(1.5f);
		point.setTime(time);
		point.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return point;
	}

	private void fix(double lat, double lng) {
		// Stamps the location with the wall clock, unlike stored route points, which use offsets
		// from day.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(point(lat, lng, System.currentTimeMillis()));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private void click(int id) {
		main.findViewById(id).performClick();
		// Runs what the click posted without advancing the looper clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void listTab(int tab) {
		((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.navigation_list);
		click(tab);
	}

	private void tap(int list, int row) {
		ListView rows = main.findViewById(list);
		// Passes the row's current child view, so the row must already be laid out; otherwise
		// getChildAt gives null.
		rows.performItemClick(rows.getChildAt(row), row, 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A stored route, points a minute apart heading north. */
	private long route(String name, long begin, int points) {
		// Worked: points = 11 gives latitudes 30.000° to 30.010° and endTime = begin + 10 min. The
		// update rewrites the route's begin and end so they span exactly its first and last point.
		long rid = db.insertRoute(name);
		for (int i = 0; i < points; i++) db.savePosition(point(30.0 + 0.001 * i, 120.0, begin + i * MIN));
		db.execSql("update tRoute set beginTime=" + begin + ", endTime=" + (begin + (points - 1) * MIN) + " where _id=" + rid);
		return rid;
	}

	/** The markers or polylines the map holds. */
	private List<?> onMap(String kind) throws ReflectiveOperationException {
		// Looks the field up on the map's runtime class; kind is "markers" or "polylines".
		Field field = main.aMap.getClass().getDeclaredField(kind);
		field.setAccessible(true);
		return (List<?>) field.get(main.aMap);
	}

	private Object listed(int list, int row) {
		return ((ListView) main.findViewById(list)).getAdapter().getItem(row);
	}

	private MarkerBean marker(int row) {
		return (MarkerBean) ((ListView) main.findViewById(R.id.lvMarkerList)).getAdapter().getItem(row);
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	@Test
	public void routeListTapShowsRouteWithArrowsAndMarkersSelectAllAndTrialGate() throws Exception {
		// Ridge spans day to day + 10 min, and Valley starts an hour later. Pass, at day + 5 min,
		// falls inside Ridge's span, and Valley, the newer route, takes row 0.
		long ridge = route("Ridge", day, 11);
		route("Valley", day + 60 * MIN, 4);
		db.saveMarker(day + 5 * MIN, 30.005, 120.0, "Pass", 0);
		// The arrow count is read from the database before start, to compare with the markers
		// drawn.
		int arrows = db.getArrows(ridge).size();
		start();
		listTab(R.id.tvRouteList);
		assertEquals("Ridge", ((MyRouteBean) listed(R.id.lvRouteList, 1)).getRouteName());

		tap(R.id.lvRouteList, 1);
		// Tapping Ridge draws its 11 points, one marker per arrow plus Pass (first on the map),
		// and selects Pass in the marker list. A second tap removes all of it.
		assertEquals(11, ((Polyline) onMap("polylines").get(0)).getPoints().size());
		assertTrue(arrows > 2);
		assertEquals(arrows + 1, onMap("markers").size());
		assertEquals("Pass", ((Marker) onMap("markers").get(0)).getTitle());
		assertTrue(marker(0).getSelected());
		tap(R.id.lvRouteList, 1);
		assertEquals(0, onMap("polylines").size());
		assertEquals(0, onMap("markers").size());
		assertFalse(marker(0).getSelected());

		// Select all draws both routes and relabels the button; pressing it again removes both.
		click(R.id.btnSelectAllRoutes);
		assertEquals(2, onMap("polylines").size());
		assertEquals(main.getString(R.string.button_unselect_all), text(R.id.btnSelectAllRoutes));
		click(R.id.btnSelectAllRoutes);
		assertEquals(0, onMap("polylines").size());

		// past the trial deadline a tap shows the hint with its unlock action instead
		HikingUtils.setPrefLong(app, "APP_INSTALL_TIME", System.currentTimeMillis() - 61L * 86400000L);
		HikingUtils.setPrefLong(app, "PREFS_DEADLINE", day);
		tap(R.id.lvRouteList, 1);
		assertEquals(main.getString(R.string.hint_expired), text(com.google.android.material.R.id.snackbar_text));
		assertEquals(main.getString(R.string.button_unlock), text(com.google.android.material.R.id.snackbar_action));
		assertEquals(0, onMap("polylines").size());
		// The row stays unselected when the tap is gated.
		assertFalse(((MyRouteBean) listed(R.id.lvRouteList, 1)).getSelected());
	}

	/** Answers the marker screen a row's overflow opens, as the user would. */
	private void overflow(int row, Consumer<LongPressRouteListActivity> user) {
		((ListView) main.findViewById(R.id.lvMarkerList)).getChildAt(row).findViewById(R.id.ivOverflow).performClick();
		// The overflow must use request code 118. Unlike answer in the other test class, nothing
		// is idled between the callback and receiveResult.
		IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(118, asked.requestCode);
		LongPressRouteListActivity shown = Robolectric.buildActivity(LongPressRouteListActivity.class, asked.intent).setup().get();
		user.accept(shown);
		shadowOf(main).receiveResult(asked.intent, shadowOf(shown).getResultCode(), shadowOf(shown).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void markerListSortTapOverflowAndSelectionKeptOverRestart() throws Exception {
		// Worked times: Bridge is at day + 6 min + 66 ms, Alpine at day + 6 min + 65 ms and Camp
		// at day + 4 min + 67 ms. By time, newest first, that gives Bridge, Alpine, Camp, while
		// the name sort gives Alpine, Bridge, Camp.
		for (String name : new String[] {"Bridge", "Alpine", "Camp"}) db.saveMarker(day + name.length() * MIN + name.charAt(0), 30.1, 120.0 + name.length() * 0.01, name, 0);
		start();
		listTab(R.id.tvMarkerList);
		click(R.id.btnSorting);
		PopupMenu sorting = ShadowPopupMenu.getLatestPopupMenu();
		// Calls the popup's listener directly with the name-ascending item, as a click on it
		// would.
		shadowOf(sorting).getOnMenuItemClickListener().onMenuItemClick(sorting.getMenu().findItem(R.id.miNameAsc));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("Alpine", "Bridge", "Camp"), Arrays.asList(marker(0).getTitle(), marker(1).getTitle(), marker(2).getTitle()));

		// Row 1 (Bridge) toggles its marker on and off the map.
		tap(R.id.lvMarkerList, 1);
		assertEquals("Bridge", ((Marker) onMap("markers").get(0)).getTitle());
		tap(R.id.lvMarkerList, 1);
		assertTrue(onMap("markers").isEmpty());

		// Editing row 2 renames Camp; deleting row 0 then removes Alpine, leaving Bridge on top.
		overflow(2, edit -> {
			edit.findViewById(R.id.llEdit).performClick();
			((TextView) edit.findViewById(R.id.etName)).setText("Base camp");
			edit.findViewById(R.id.btnConfirm).performClick();
		});
		assertEquals("Base camp", marker(2).getTitle());
		overflow(0, delete -> {
			delete.findViewById(R.id.llDelete).performClick();
			delete.findViewById(R.id.btnConfirm).performClick();
		});
		assertEquals(2, db.getMarkers(0, Long.MAX_VALUE, 1).size());
		assertEquals("Bridge", marker(0).getTitle());

		// A location is sent first; after walking navigation to row 1 (Base camp), that row is
		// selected.
		fix(30.0, 120.0);
		overflow(1, navigate -> {
			navigate.findViewById(R.id.llNavigate).performClick();
			navigate.findViewById(R.id.ivWalk).performClick();
			navigate.findViewById(R.id.btnConfirm).performClick();
		});
		assertTrue(text(R.id.tvNavigateResult).startsWith(main.getString(R.string.walk) + ": "));
		assertTrue(marker(1).getSelected());

		// started again: listed by time, the selection restored and drawn
		controller.pause().stop().destroy();
		// The new screen lists by time again (Bridge, then Base camp), and Base camp keeps its
		// selection and is drawn.
		start();
		assertEquals("Base camp", marker(1).getTitle());
		assertTrue(marker(1).getSelected());
		assertEquals("Base camp", ((Marker) onMap("markers").get(0)).getTitle());
	}

	@Test
	public void takePhotoThroughFileProviderPlacesPhotoMarker() throws Exception {
		// A camera activity is registered for ACTION_IMAGE_CAPTURE so the capture intent resolves.
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.applicationInfo = new ApplicationInfo();
		camera.activityInfo.name = camera.activityInfo.packageName = camera.activityInfo.applicationInfo.packageName = "camera";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		// Public storage directories are placed under external storage, and DCIM/Camera is created
		// for the photo.
		ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
		new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera").mkdirs();
		start();
		fix(30.2, 120.1);

		click(R.id.tvTakePhoto);
		IntentForResult shoot = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(108, shoot.requestCode);
		Uri output = shoot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals("com.privilia.android.chinahiking.provider", output.getAuthority());
		// The output uri uses the app's provider authority, and the file name is IMG_, eight
		// digits, an underscore, six digits and .jpg.
		assertTrue(output.getPath().matches("/external/DCIM/Camera/IMG_\\d{8}_\\d{6}\\.jpg"));

		// the camera writes the file behind the uri; the media store lists it
		Bitmap picture = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
		// substring(10) drops the 10-character "/external/" prefix, leaving DCIM/Camera/IMG_….jpg
		// relative to the external storage directory.
		try (OutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), output.getPath().substring(10)))) {
			picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// A media store row for the same file, as the camera would leave it.
		ContentValues listed = new ContentValues();
		listed.put("_display_name", output.getLastPathSegment());
		listed.put("relative_path", "DCIM/Camera");
		listed.put("mime_type", "image/jpeg");
		listed.put("datetaken", System.currentTimeMillis());
		app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, listed);
		// The shadow media store returns this bitmap for thumbnails.
		ShadowMediaStore.setStubBitmapForThumbnails(picture);

		// Returns RESULT_OK with no data intent.
		shadowOf(main).receiveResult(shoot.intent, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
		// The last broadcast must name the photo file, and a marker must sit at the 30.2°, 120.1°
		// location.
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals(output.getLastPathSegment(), sent.get(sent.size() - 1).getData().getLastPathSegment());
		Marker photo = (Marker) onMap("markers").get(0);
		assertEquals(30.2, photo.getPosition().latitude, 1e-6);
		assertEquals(120.1, photo.getPosition().longitude, 1e-6);
	}

	@Test
	public void followLocalRouteFromListsAndSharedRouteFromItsDetail() throws Exception {
		long rid = route("Ridge", day, 6);
		// as the route lists' "follow" leaves it, then the main screen starts
		MyApplication.currentRoute = db.getMyRoutes(1).get(0);
		// Starting the screen consumes the request: recordState returns to NONE, row 0 is
		// selected, and the drawn polyline equals the stored route's points.
		MyApplication.recordState = RouteSource.LOCAL;
		start();
		assertEquals(RouteSource.NONE, MyApplication.recordState);
		assertTrue(((MyRouteBean) listed(R.id.lvRouteList, 0)).getSelected());
		assertEquals(db.getRouteLatLngs(rid), ((Polyline) onMap("polylines").get(0)).getPoints());

		// a shared route as its detail screen stores it, then its "follow"
		SharedRouteBean shared = new SharedRouteBean();
		shared.setSrid(77);
		db.saveSharedRoute(shared);
		// The points column holds lat,lng pairs in one string: three points, the third at 30.3°,
		// 120.25°.
		db.execSql("UPDATE tInAppShareRoute set points=\"30.1,120.1,30.2,120.2,30.3,120.25\" where srid=77");
		db.execSql("INSERT into tShareRouteMarker(srid, lat, lng, markerDesc, color, makeTime) values (77,30.2,120.2,\"Tea house\",9," + day + ")");
		MyApplication.currentSharedRoute = shared;
		MyApplication.recordState = RouteSource.SHARED;
		((CheckBox) main.findViewById(R.id.cbxAlwaysCenter)).setChecked(true);
		// Pausing and resuming makes the screen take up the shared-route request. It must clear
		// always-centre, draw the route last and add the Tea house marker last.
		controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(RouteSource.NONE, MyApplication.recordState);
		assertFalse(((CheckBox) main.findViewById(R.id.cbxAlwaysCenter)).isChecked());
		List<?> lines = onMap("polylines"), markers = onMap("markers");
		assertEquals(30.3, ((Polyline) lines.get(lines.size() - 1)).getPoints().get(2).latitude, 1e-9);
		assertEquals("Tea house", ((Marker) markers.get(markers.size() - 1)).getTitle());
	}

	/** Route rows show distance and speeds in the chosen units. */
	@Test
	public void routeRowsFollowUnitPreferences() {
		MyRouteBean walk = new MyRouteBean(1, 0, "Walk", " ", 1099, day, day + 3600000L, 3600000L, 800f, 5f, 0f, 0, 0, 0);
		// Worked: 800 m / 0.9144 ≈ 874.9, shown as 875yds, and 800 / 1852 ≈ 0.43nm. The bean's 5
		// shows as 5 / 1.609 ≈ 3.1 mi/h, 60 / 5 = 12.0 min/km and 5 / 1.852 ≈ 2.7 kt.
		String[][] cases = {{"2", "1", "true", "875yds", "3.1/- mi/h"}, {"1", "2", "false", "800m", "12.0/ min/km"}, {"3", "1", "false", "0.43nm", "2.7/- kt"}};
		for (String[] units : cases) {
			// commit writes synchronously, so the adapter built next reads the new units.
			PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_distance_unit", units[0])
					.putString("pref_speed_unit", units[1]).putBoolean("pref_yards_and_miles", Boolean.parseBoolean(units[2])).commit();
			// Each case builds a new adapter and one row view with no parent, from the current
			// preferences.
			View row = new RouteListAdapter(app, Arrays.asList(walk), true).getView(0, null, null);
			assertEquals(units[3], ((TextView) row.findViewById(R.id.tvDistance)).getText().toString());
			assertEquals(units[4], ((TextView) row.findViewById(R.id.tvSpeed)).getText().toString());
		}
	}
}
