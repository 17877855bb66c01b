/*
 * Robolectric tests of a recorded route's detail screen, the photo viewer it opens, its edit and
 * delete menu, its speed and altitude chart, the zooming photo view and the planning screen. Each
 * test starts from the RoutesTestData setup: one route of ten positions a minute apart, a Temple
 * marker and two photos taken 90 and 150 seconds after start. Screens are driven by clicks, menu
 * items and touch events. An intent that one screen starts is taken from its shadow and used to
 * build the next screen. The main looper is idled after each step so that work posted by the app
 * has run before the asserts.
 */
package com.privilia.android.chinahiking;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.Polyline;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

/** A route's detail screen, its photos and their zoom, its menu and its speed/altitude chart. */
@RunWith(RobolectricTestRunner.class)
public class RoutesDetailJobsTest extends RoutesTestData {

	private RoutePhotoActivity2 openDetail() {
		// Sets the static current route before the activity is built, so the detail screen's setup
		// sees this route; the idle then runs work posted during setup.
		MyApplication.currentRoute = db.getMyRoutes(300).get(0);
		RoutePhotoActivity2 detail = Robolectric.buildActivity(RoutePhotoActivity2.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return detail;
	}

	/** A menu item opening the long-press menu, confirmed there; the result goes back. */
	private void confirmInMenu(RoutePhotoActivity2 detail, int item, boolean pickBegin) {
		shadowOf(detail).clickMenuItem(item);
		// The menu item starts the long-press menu for a result; that same intent builds the menu
		// screen, so the menu gets the extras the detail screen sent.
		Intent started = shadowOf(detail).getNextStartedActivityForResult().intent;
		LongPressRouteListActivity menu = Robolectric.buildActivity(LongPressRouteListActivity.class, started).setup().get();
		// Editing also moves the route start to the first whole minute after the fifth position;
		// deleting confirms without picking.
		if (pickBegin) pick(menu, R.id.etRouteStart, afterFifthFix());
		menu.findViewById(R.id.btnConfirm).performClick();
		// Hands the menu's result code and intent back to the detail screen, as the platform does
		// when a screen started for a result finishes.
		shadowOf(detail).receiveResult(started, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void detailShowsLineMarkersPhotosAndToggles() throws Exception {
		// Line colour and width are written before the screen opens, so the polyline is drawn with
		// them.
		HikingUtils.setPrefInt(context, "pref_route_line_color", Color.RED);
		HikingUtils.setDefaultPrefString(context, "pref_route_line_width", "12");
		RoutePhotoActivity2 detail = openDetail();
		AMap map = ((MapView) detail.findViewById(R.id.map)).getMap();
		Polyline line = lines(detail).get(0);
		// One point per position: all ten positions of the route.
		assertEquals(10, line.getPoints().size());
		assertEquals(12f, line.getWidth(), 0f);
		assertEquals(Color.RED, (int) ReflectionHelpers.getField(line, "color"));
		int temples = 0;
		// Scans the map's private marker list by reflection; exactly one marker must carry the
		// Temple title.
		for (Marker marker : ReflectionHelpers.<List<Marker>>getField(map, "markers")) {
			if ("Temple".equals(marker.getTitle())) temples++;
		}
		assertEquals(1, temples);

		GridView thumbnails = detail.findViewById(R.id.gvPhoto);
		// Two thumbnails, one per photo in the route's time range.
		assertEquals(2, thumbnails.getAdapter().getCount());
		ImageView thumbnail = thumbnails.getChildAt(0).findViewById(R.id.ivSmallPhoto);
		// Polls up to 500 rounds of 10 ms; the real sleep lets image loading run off the main
		// thread, and idling the looper delivers its results.
		for (int i = 0; i < 500 && thumbnail.getDrawable() == null; i++) {
			Thread.sleep(10);
			// Picasso's dispatcher delays each batch of results; the paused looper's clock must pass it.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
		assertNotNull(thumbnail.getDrawable());
		// Tapping the second thumbnail opens the full-size photo pane on that photo, labelled 2 of
		// 2.
		thumbnails.performItemClick(thumbnails.getChildAt(1), 1, 1);
		assertEquals(View.VISIBLE, detail.findViewById(R.id.rlPhotos).getVisibility());
		CheckBox share = detail.findViewById(R.id.cbxShare);
		TextView photoTime = detail.findViewById(R.id.tvPhotoTime);
		assertTrue(share.isChecked());
		assertTrue(photoTime.getText().toString().startsWith("2/2"));
		// The checkbox is set pressed before the click, as a finger press leaves it; unchecking
		// must record the second photo, taken at start + 150000 ms, as not shared.
		share.setPressed(true);
		share.performClick();
		assertFalse(db.isPhotoShared(HikingUtils.queryPhotos(context.getContentResolver(), start, hills[2]).get(1).getPath()));
		assertEquals(HikingUtils.formatTimestamp(start + 150000L, 16), photoTime.getText().toString());

		// The satellite, zoom and info-row buttons each change map or layout state, checked right
		// after each click.
		detail.findViewById(R.id.ibSatellite).performClick();
		assertEquals(AMap.MAP_TYPE_SATELLITE, map.getMapType());
		detail.findViewById(R.id.ibZoom).performClick();
		assertEquals(9f, map.getCameraPosition().zoom, 0f);
		detail.findViewById(R.id.llRouteInfo).performClick();
		assertEquals(View.GONE, detail.findViewById(R.id.tlDetails).getVisibility());
	}

	@Test
	public void detailMenuEditNarrowsRouteAndItsPhotos() {
		RoutePhotoActivity2 detail = openDetail();
		// Confirms an edit that starts the route after the fifth position, so positions six to ten
		// remain.
		confirmInMenu(detail, R.id.miEdit, true);
		assertEquals(5, lines(detail).get(0).getPoints().size());
		// Five positions give four legs of about 111 m each, shown as 444m.
		assertEquals("444m", ((TextView) detail.findViewById(R.id.tvDistance)).getText().toString());
		// Both photos were taken before the new start, so the stored route counts none and the
		// thumbnail strip is hidden.
		assertEquals(0, db.getMyRoutes(300).get(0).getPhotos());
		assertEquals(View.GONE, detail.findViewById(R.id.hsvSmallPhoto).getVisibility());
	}

	@Test
	public void detailMenuDeleteClosesWithListRefresh() {
		RoutePhotoActivity2 detail = openDetail();
		confirmInMenu(detail, R.id.miDelete, false);
		assertTrue(detail.isFinishing());
		// The screen closes with result code 11, and the route row and its markers between the
		// first and last position are gone from the database.
		assertEquals(11, shadowOf(detail).getResultCode());
		assertEquals(0, db.getMyRoutes(300).size());
		assertEquals(0, db.getMarkersByTime(hills[1], hills[2]).size());
	}

	@Test
	public void photoScreenSwipesAndDeletes() {
		// The extra holds {from, to, index}: the photos taken in the fixture's range, opened at
		// index 0, the photo at start + 90000 ms.
		Intent intent = new Intent(context, PhotoActivity.class)
				.putExtra("com.privilia.android.chinahiking.photoParams", new long[] {start, hills[2], 0});
		PhotoActivity photos = Robolectric.buildActivity(PhotoActivity.class, intent).setup().get();
		TextView time = photos.findViewById(R.id.tvPhotoTime);
		assertEquals(HikingUtils.formatTimestamp(start + 90000L, 16), time.getText().toString());

		View photo = photos.findViewById(R.id.isPhoto);
		// A 240 px leftward swipe within 100 ms moves to the next photo, the one at start + 150000
		// ms.
		long now = SystemClock.uptimeMillis();
		photo.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 200, 0));
		photo.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 60, 200, 0));
		assertEquals(HikingUtils.formatTimestamp(start + 150000L, 16), time.getText().toString());

		// Deleting the shown photo through the dialog's positive button leaves one photo, and the
		// viewer falls back to the one at start + 90000 ms.
		photos.findViewById(R.id.ivDelete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, HikingUtils.getPhotoNumbers(context.getContentResolver(), start, hills[2]));
		assertEquals(HikingUtils.formatTimestamp(start + 90000L, 16), time.getText().toString());
	}

	@Test
	public void speedChartInPreferredUnits() {
		// Distance unit 2 puts the chart in miles per hour and feet.
		HikingUtils.setDefaultPrefString(context, "pref_distance_unit", "2");
		RoutePhotoActivity2 detail = openDetail();
		shadowOf(detail).clickMenuItem(R.id.miSpeedChart);
		SpeedAltitudeChartActivity chart = Robolectric.buildActivity(SpeedAltitudeChartActivity.class,
				shadowOf(detail).getNextStartedActivity()).setup().get();

		LineData data = ((LineChart) chart.findViewById(R.id.mChart)).getData();
		// One x value per position.
		assertEquals(10, data.getXVals().size());
		assertTrue(data.getDataSetByIndex(0).getLabel().contains("mph"));
		// Speed is 1.85 m/s × 3.6 = 6.66 km/h × 0.621371 ≈ 4.14 mph; the altitude of the first
		// position is 100 m × 3.28084 ≈ 328.08 ft.
		assertEquals(1.85f * 3.6f * 0.621371f, data.getDataSetByIndex(0).getEntryForIndex(0).getVal(), 0.01f);
		assertTrue(data.getDataSetByIndex(1).getLabel().contains("ft"));
		assertEquals(100f * 3.28084f, data.getDataSetByIndex(1).getEntryForIndex(0).getVal(), 0.01f);
	}

	@Test
	public void speedChartFillsAGapFromTheNearerFix() {
		// Deletes every position strictly between the first and the last, leaving two positions
		// nine minutes apart.
		db.execSql("delete from tPosition where positionTime > " + hills[1] + " and positionTime < " + hills[2]);
		RoutePhotoActivity2 detail = openDetail();
		shadowOf(detail).clickMenuItem(R.id.miSpeedChart);
		SpeedAltitudeChartActivity chart = Robolectric.buildActivity(SpeedAltitudeChartActivity.class,
				shadowOf(detail).getNextStartedActivity()).setup().get();

		LineData data = ((LineChart) chart.findViewById(R.id.mChart)).getData();
		// 190 m is the altitude of the last position, 100 + 10 × 9.
		assertEquals(2, data.getXVals().size());
		// the filled slot, 5 min after the first fix and 4 min before the last, takes the last fix
		assertEquals(190f, data.getDataSetByIndex(1).getEntryForIndex(1).getVal(), 0.01f);
	}

	@Test
	public void paceChartWithAStandstillKeepsAFiniteAxis() {
		HikingUtils.setDefaultPrefString(context, "pref_speed_unit", "2");
		// Speed unit 2 switches the chart to pace, and the last position gets speed 0, a
		// standstill whose pace would have no bound.
		db.execSql("update tPosition set speed=0 where positionTime=" + hills[2]);
		RoutePhotoActivity2 detail = openDetail();
		shadowOf(detail).clickMenuItem(R.id.miSpeedChart);
		SpeedAltitudeChartActivity chart = Robolectric.buildActivity(SpeedAltitudeChartActivity.class,
				shadowOf(detail).getNextStartedActivity()).setup().get();

		float top = ((LineChart) chart.findViewById(R.id.mChart)).getAxisLeft().getAxisMaxValue();
		// The top is 60 / 6.66 ≈ 9.01 for the moving positions' 6.66 km/h, times 1.9 ≈ 17.12, so
		// the standstill does not set the axis.
		assertEquals(60f / (1.85f * 3.6f) * 1.9f, top, 0.01f);
	}

	/**
	 * Builds a two-pointer event with pointer ids 0 and 1 at x0 and x1 (y 0), all times 0,
	 * precision 1 and no flags, to feed a pinch straight to onTouchEvent.
	 */
	private static MotionEvent pinch(int action, float x0, float x1) {
		MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		ids[1].id = 1;
		MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		at[0].x = x0;
		at[1].x = x1;
		return MotionEvent.obtain(0, 0, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void pinchZoomsPhotoAndHoldsSwipesUntilZoomedOut() {
		// held keeps the last value the photo passes to its parent FrameLayout through
		// requestDisallowInterceptTouchEvent.
		boolean[] held = new boolean[1];
		FrameLayout pager = new FrameLayout(context) {
			@Override
			public void requestDisallowInterceptTouchEvent(boolean disallow) {
				held[0] = disallow;
			}
		};
		ZoomImageView photo = new ZoomImageView(context);
		pager.addView(photo);
		pager.layout(0, 0, 200, 150);
		photo.layout(0, 0, 200, 150);
		// A 400×300 bitmap in a 200×150 view, drawn once before any touch.
		photo.setImageBitmap(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
		photo.draw(new Canvas(Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888)));

		// The second finger goes down with the fingers 40 px apart, then moves to 80 px apart; one
		// move does not yet hold the parent, and after the second the zoomed photo keeps swipes
		// from it.
		photo.onTouchEvent(pinch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 80, 120));
		photo.onTouchEvent(pinch(MotionEvent.ACTION_MOVE, 60, 140));
		assertFalse(held[0]);
		photo.onTouchEvent(pinch(MotionEvent.ACTION_MOVE, 60, 140));
		assertTrue(held[0]);
		// Pinching to 20 px apart zooms back out, and after two moves the parent may take swipes
		// again.
		photo.onTouchEvent(pinch(MotionEvent.ACTION_MOVE, 90, 110));
		photo.onTouchEvent(pinch(MotionEvent.ACTION_MOVE, 90, 110));
		assertFalse(held[0]);
	}

	@Test
	public void photoScreenWithIndexPastTheLastPhotoShowsTheLast() {
		Intent intent = new Intent(context, PhotoActivity.class)
				.putExtra("com.privilia.android.chinahiking.photoParams", new long[] {start, hills[2], 5});
		PhotoActivity photos = Robolectric.buildActivity(PhotoActivity.class, intent).setup().get();
		assertEquals(HikingUtils.formatTimestamp(start + 150000L, 16), ((TextView) photos.findViewById(R.id.tvPhotoTime)).getText().toString());
	}

	@Test
	public void planningWithOnlyTheCurrentPositionOpens() {
		// The shared marker list holds only the current-position marker, so there is no pass-by
		// point to list.
		MyApplication.markers.clear();
		MyApplication.markers.add(new com.privilia.android.chinahiking.bean.MarkerBean(0L, 30.0, 120.0,
				context.getString(R.string.current_position), "", 0, 0L));
		RoutePlanningActivity2 planning = Robolectric.buildActivity(RoutePlanningActivity2.class).setup().get();
		assertEquals("", ((TextView) planning.findViewById(R.id.tvPassby)).getText().toString());
	}
}
