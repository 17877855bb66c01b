/*
 * Records a five-fix route through TrackDatabase in the same steps as the recording screen, then
 * checks that the saved route reads back its distance, its points and only the markers inside its
 * time span. A fresh TrackDatabase is opened before each test and closed after it.
 */
package com.privilia.android.chinahiking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;

import com.amap.api.maps.model.LatLng;
import com.privilia.android.chinahiking.bean.MarkerBean;
import com.privilia.android.chinahiking.bean.MyRouteBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** A route recorded the way MainActivity4 and TrackingLocationListener record one. */
@RunWith(RobolectricTestRunner.class)
public class TrackDatabaseTest {
	private TrackDatabase database;

	@Before
	public void openDatabase() {
		Context context = RuntimeEnvironment.getApplication();
		database = new TrackDatabase(context);
		database.open();
	}

	@After
	public void closeDatabase() {
		database.closeDatabase();
	}

	private static Location fix(double lat, double lng, long time) {
		Location location = new Location("gps");
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setAltitude(50);
		location.setSpeed(1.5f);
		location.setBearing(0);
		location.setAccuracy(5);
		location.setTime(time);
		return location;
	}

	@Test
	public void savedRouteReadsBackPointsDistanceAndMarkers() {
		long rid = database.insertRoute("Morning walk");
		// The route starts one second ahead of now.
		long start = System.currentTimeMillis() + 1000;
		// This marker lies an hour before the route, so it must not come back with it.
		database.saveMarker(start - 3600000L, 39.8, 116.3, "Before the route", 1);

		// five fixes 0.0002 degree (about 22 m) apart, 15 s apart
		for (int i = 0; i < 5; i++) {
			// savePosition returns a positive id for each stored fix.
			assertTrue(database.savePosition(fix(39.9 + i * 0.0002, 116.4, start + i * 15000L)) > 0);
		}
		database.saveMarker(start + 20000L, 39.9003, 116.4, "Spring", 2);
		// The end falls one second after the last fix, which is at 60 s.
		long end = start + 4 * 15000L + 1000;

		// The top speed is the fixes' 1.5 m/s in km/h: 1.5 × 3.6 = 5.4.
		float maxSpeed = 1.5f * 3.6f;
		// M4 measures the distance with the radius made from the top speed, then saves the route
		float distance = database.getDistanceAndMaxSpeed(start - 1000, end, HikingUtils.enlarge(maxSpeed))[0];
		// Average speed is metres × 3600 / milliseconds, which is km/h.
		database.saveRoute(rid, "Morning walk", "", 1001, end - start, distance, distance * 3600f / (end - start),
				maxSpeed, "", end, 0);
		MyRouteBean route = database.getMyRoutes(10).get(0);
		assertEquals(rid, route.getLid());

		// The expected distance is the sum of the four legs from Location.distanceBetween, each
		// about 22 m, compared within 2 m.
		float expected = 0;
		float[] result = new float[1];
		for (int i = 1; i < 5; i++) {
			Location.distanceBetween(39.9 + (i - 1) * 0.0002, 116.4, 39.9 + i * 0.0002, 116.4, result);
			expected += result[0];
		}
		assertEquals(expected, route.getDistance(), 2f);
		// Measuring again with the route's stored speed threshold gives the same distance.
		assertEquals(expected, database.getDistanceAndMaxSpeed(route.getBeginTime(), route.getEndTime(),
				route.getSpeedThreshold())[0], 2f);

		ArrayList<LatLng> points = database.getRouteLatLngs(rid);
		assertEquals(5, points.size());
		assertEquals(39.9, points.get(0).latitude, 1e-5);
		assertEquals(39.9008, points.get(4).latitude, 1e-5);
		assertEquals(116.4, points.get(4).longitude, 1e-5);

		// Only "Spring", at 20 s, lies between the route's begin and end.
		ArrayList<MarkerBean> markers = database.getMarkersByTime(route.getBeginTime(), route.getEndTime());
		assertEquals(1, markers.size());
		assertEquals("Spring", markers.get(0).getTitle());
		assertEquals(2, markers.get(0).getColor());
		assertEquals(39.9003, markers.get(0).getLatitude(), 1e-9);
	}
}
