/*
 * Robolectric tests of recording. Before each test, the route, position, marker and pause tables
 * of a fresh TrackDatabase are emptied and begin is set to now. Two tests start the APL location
 * service and feed it simulated GPS fixes, one second of looper time per fix, then read stored
 * positions and the ROUTE_DISTANCE, MAX_SPEED and voice preferences. The third test saves
 * positions straight to the database and checks distance and max speed with and without a speed
 * radius. After each test, the service is destroyed and the database closed.
 */
package com.privilia.android.chinahiking;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;
import java.util.Locale;

/** The rules recording rests on: which fixes the location service keeps, pauses, voice, and the speed radius of stored tracks. */
@RunWith(RobolectricTestRunner.class)
public class RecordRulesTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private TrackDatabase database;
	private ServiceController<APL> service;
	/**
	 * Start of the route; every fix time is an offset from it.
	 */
	private long begin;

	@Before
	public void recordRoute() {
		shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
		database = new TrackDatabase(app);
		database.open();
		// Emptying these tables makes position counts start at zero in every test.
		for (String table : new String[] {"tRoute", "tPosition", "tMarker", "tRoutePause"}) database.execSql("delete from " + table);
		begin = System.currentTimeMillis();
	}

	@After
	public void close() {
		if (service != null) service.destroy();
		database.closeDatabase();
	}

	/** The location service as the main screen runs it while a route is being recorded. */
	private void startTracking() {
		// The begin time is stored before the service starts. The intent asks for a location
		// interval of 1.
		HikingUtils.setPrefLong(app, "ROUTE_BEGIN_TIME", begin);
		service = Robolectric.buildService(APL.class, new Intent(app, APL.class)
				.putExtra("com.privilia.android.chinahiking.intentExtraName_locationInterval", 1)).create().startCommand(0, 1);
	}

	/** A fix north of the start, at metres, seconds after the route began. */
	private void fix(double metres, long seconds, float speed) {
		// One degree of latitude spans about 111195 m (6371 km × π / 180), so 6 m becomes latitude
		// 30.000054.
		deliver(30.0 + metres / 111195.0, 120.0, begin + seconds * 1000L, speed);
	}

	private void deliver(double lat, double lng, long time, float speed) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setSpeed(speed);
		location.setTime(time);
		// Stamps the fix with the current elapsed time so it reads as fresh.
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		// Advances the main looper 1 s so the service handles the fix before the test checks it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private float distance() {
		return HikingUtils.getPrefFloat(app, "ROUTE_DISTANCE", -1f);
	}

	@Test
	public void serviceKeepsPlausibleFixesApartAndRestartsAfterPause() {
		startTracking();
		// The first fix starts the route but is not stored as a position.
		fix(0, 1, 1.5f);
		assertEquals(0, database.countPositionsSince(begin));
		// These three are all dropped: a 3 m step, a fix two days before the start, and a 0,0 fix.
		fix(3, 2, 1.5f);
		fix(400, -2 * 86400, 1.5f);
		deliver(0, 0, begin + 3000L, 1.5f);
		assertEquals(0, database.countPositionsSince(begin - 3 * 86400000L));
		// A 6 m step is kept: one position, a distance of 6 m, and a max speed of 2 m/s × 3.6 =
		// 7.2 km/h.
		fix(6, 4, 2f);
		assertEquals(1, database.countPositionsSince(begin));
		assertEquals(6f, distance(), 0.1f);
		assertEquals(2f * 3.6f, HikingUtils.getPrefFloat(app, "MAX_SPEED", 0f), 0.01f);

		// A fix after the pause start is not stored.
		HikingUtils.setPrefLong(app, "PAUSE_FROM_TIME", begin + 5000L);
		fix(12, 6, 1.5f);
		HikingUtils.setPrefLong(app, "PAUSE_FROM_TIME", 0L);
		// After the pause ends, the 94 m jump to 100 m is not added; only the next 6 m counts,
		// giving 6 + 6 = 12 m over two stored positions.
		fix(100, 60, 1.5f);
		fix(106, 64, 1.5f);
		assertEquals(2, database.countPositionsSince(begin));
		assertEquals(12f, distance(), 0.1f);
	}

	@Test
	public void voiceAnnouncesEachIntervalThroughTextToSpeech() {
		ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
		HikingUtils.setDefaultPrefString(app, "pref_voice_frequency", "1");
		startTracking();
		// Fixes every 50 m and 5 s at 10 m/s, which is 36 km/h. The first announcement reports 0.5
		// km.
		for (int i = 0; i <= 11; i++) fix(50 * i, 5 * i, 10f);
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// onInit is called by hand so the queued text is spoken.
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals("Distance 0.5 kilometres. Time 0 hours 0 minutes. Speed 36.0 kilometres per hour.", shadowOf(tts).getLastSpokenText());
		assertEquals(1, HikingUtils.getPrefInt(app, "pref_voice_speak_times", 0));
		for (int i = 12; i <= 21; i++) fix(50 * i, 5 * i, 10f);
		// Later announcements reuse the same TextToSpeech instance, and the fix at 1100 m makes
		// the second announcement.
		assertEquals(tts, ShadowTextToSpeech.getLastTextToSpeechInstance());
		fix(1100, 110, 10f);
		assertEquals(2, HikingUtils.getPrefInt(app, "pref_voice_speak_times", 0));

		tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// With frequency "0", twelve more fixes create no new TextToSpeech instance.
		HikingUtils.setDefaultPrefString(app, "pref_voice_frequency", "0");
		for (int i = 23; i <= 34; i++) fix(50 * i, 5 * i, 10f);
		assertEquals(tts, ShadowTextToSpeech.getLastTextToSpeechInstance());
	}

	private static Location point(double lat, long time, float speed) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(120.0);
		location.setSpeed(speed);
		location.setTime(time);
		return location;
	}

	@Test
	public void storedTrackDropsSegmentsFasterThanItsSpeedRadius() {
		float[] step = new float[1];
		// step holds the length of 0.0001 degrees of latitude, about 11 m.
		Location.distanceBetween(30.0, 120.0, 30.0001, 120.0, step);
		// Five points 10 s apart, each about 11 m on, moving at 1.5 m/s.
		for (int i = 0; i < 5; i++) database.savePosition(point(30.0 + 0.0001 * i, begin + i * 10000L, 1.5f));
		// A roughly 1 km jump in one second, then a point back near the start at 30 m/s. Both legs
		// are too fast for the radius.
		database.savePosition(point(30.01, begin + 41000L, 1.5f));
		database.savePosition(point(30.0005, begin + 50000L, 30f));
		int radius = HikingUtils.enlarge(1.5f * 3.6f);
		float[] measured = database.getDistanceAndMaxSpeed(begin, begin + 60000L, radius);
		// With the radius, only the four short steps count. With 0, the jumps push the total past
		// 2000 m and the max speed reaches 30 × 3.6 = 108 km/h.
		assertEquals(4 * step[0], measured[0], 0.5f);
		assertEquals(30f * 3.6f, database.getDistanceAndMaxSpeed(begin, begin + 60000L, 0)[1], 0.01f);
		assertTrue(database.getDistanceAndMaxSpeed(begin, begin + 60000L, 0)[0] > 2000f);

		long rid = database.insertRoute("Walk");
		database.execSql("update tRoute set beginTime=" + begin + ", endTime=" + (begin + 60000L) + ", speedThreshold=" + radius + " where _id=" + rid);
		// With the route's speedThreshold set, only 5 of the 7 stored points are returned.
		assertEquals(5, database.getRouteLatLngs(rid).size());
	}
}
