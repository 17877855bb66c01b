/*
 * Checks, under Robolectric, the text rules that route export and import depend on. TimeUtils
 * turns milliseconds into UTC text and parses several zone forms back, GpxWriter wraps names in
 * CDATA and prints numbers with dots whatever the default locale is, and ImportActivity reads KML
 * and GPX files into the track database. Each import test goes through importText, which writes
 * the file to the cache dir and opens ImportActivity on it. It then calls importedPoints, which
 * reads the route back with its points from a fresh TrackDatabase. The shared database is closed
 * before each import and again by the @After hook after every test.
 */
package com.privilia.android.chinahiking.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.privilia.android.chinahiking.FilesJobsTest;
import com.privilia.android.chinahiking.HikingUtils;
import com.privilia.android.chinahiking.R;
import com.privilia.android.chinahiking.TrackDatabase;
import com.privilia.android.chinahiking.bean.LocationBean;
import com.privilia.android.chinahiking.bean.MyRouteBean;
import com.privilia.android.chinahiking.io.gpx.GpxWriter;
import com.privilia.android.chinahiking.util.TimeUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.xml.sax.helpers.DefaultHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParserFactory;

/** The rules the export and import files rest on: times, CDATA, numbers, coordinate order, made-up times. */
@RunWith(RobolectricTestRunner.class)
public class FilesFormatTest {

	@After
	public void closeDatabase() throws Exception {
		FilesJobsTest.closeSharedDatabase();
	}

	@Test
	public void timesAreWrittenInUtcAndReadInEveryZoneForm() {
		// Formatting always writes three millisecond digits and a Z suffix, and parsing the same
		// text gives the same number back; one millisecond more in the text gives one more in the
		// result.
		assertEquals("2024-05-01T08:00:00.250Z", TimeUtils.formatMillis(1714550400250L));
		assertEquals(1714550400250L, TimeUtils.parseDateTime("2024-05-01T08:00:00.250Z"));
		assertEquals(1714550400251L, TimeUtils.parseDateTime("2024-05-01T08:00:00.251Z"));
		// Offsets are subtracted to reach UTC: 16:00 at +08:00 is 08:00, and 02:30:00.5 at -05:30
		// is 08:00:00.500, so both land on the same instant as the Z forms, with the half second
		// read as 500 ms.
		assertEquals(1714550400000L, TimeUtils.parseDateTime("2024-05-01T16:00:00+08:00"));
		assertEquals(1714550400500L, TimeUtils.parseDateTime("2024-05-01T02:30:00.5-05:30"));
		// Text with no zone at all is read as UTC.
		assertEquals(1714550400000L, TimeUtils.parseDateTime("2024-05-01T08:00:00"));
		// An offset past the allowed range, a space in place of the T, and text after the Z must
		// each throw IllegalArgumentException; fail reports the input that got through.
		for (String bad : new String[] {"2024-05-01T08:00:00+15:00", "2024-05-01 08:00:00", "2024-05-01T08:00:00Z+1"}) {
			try {
				TimeUtils.parseDateTime(bad);
				fail(bad);
			} catch (IllegalArgumentException expected) {
			}
		}
	}

	@Test
	public void cdataSplitsItsEndAndReadsBackWhole() throws Exception {
		// The ]]> end marker cannot sit inside one section, so it is split: the first section ends
		// after ]], and a second one opens with >, and a parser joins the two.
		assertEquals("<![CDATA[a]]]]><![CDATA[>b]]>", TimeUtils.wrapInCdata("a]]>b"));
		assertEquals("", GpxWriter.wrapInCdata(null));
		final StringBuilder read = new StringBuilder();
		// A SAX parser may hand the text over in several characters calls, one per CDATA section,
		// so the handler appends every chunk before the whole name is compared.
		SAXParserFactory.newInstance().newSAXParser().parse(new ByteArrayInputStream(
				("<name>" + GpxWriter.wrapInCdata("Peak ]]> & <hut>") + "</name>").getBytes("UTF-8")), new DefaultHandler() {
			@Override
			public void characters(char[] ch, int start, int length) {
				read.append(ch, start, length);
			}
		});
		assertEquals("Peak ]]> & <hut>", read.toString());
	}

	@Test
	public void gpxNumbersKeepDotsAndDigitsInAnyLocale() {
		// With a German default locale, locale-aware formatting would print decimal commas; the
		// old default is put back in finally so later tests are not affected.
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			GpxWriter writer = new GpxWriter(RuntimeEnvironment.getApplication());
			writer.open(out);
			writer.writeTrackPoint(39.9042123, 116.4073961, 1234.56, 1.5f, 90f, 1714550400250L);
			writer.writeWaypoint(-33.8688, 151.2093, 1714550400000L, "Bridge", 2);
			writer.close();
			String gpx = out.toString();
			// Coordinates keep six decimals (39.9042123 becomes 39.904212, 116.4073961 becomes
			// 116.407396) and elevation keeps one (1234.56 becomes 1234.6), all with dots.
			assertTrue(gpx, gpx.contains("<trkpt lat=\"39.904212\" lon=\"116.407396\">\n<ele>1234.6</ele>\n<time>2024-05-01T08:00:00.250Z</time>"));
			// A waypoint time with whole seconds still gets a .000 part, and the name goes through
			// CDATA.
			assertTrue(gpx, gpx.contains("<wpt lat=\"-33.8688\" lon=\"151.2093\">\n<time>2024-05-01T08:00:00.000Z</time>\n<name><![CDATA[Bridge]]></name>"));
		} finally {
			Locale.setDefault(locale);
		}
	}

	/**
	 * Writes text to a file in the cache dir, opens ImportActivity with an ACTION_VIEW intent for
	 * that file's URI, and returns the hint text the screen shows once the import has run.
	 */
	private static String importText(String name, String text) throws Exception {
		FilesJobsTest.closeSharedDatabase();
		// AsyncTask work then runs on the calling thread, so the import finishes inside setup and
		// the looper idle, before the hint is read.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		try (FileWriter writer = new FileWriter(file)) {
			writer.write(text);
		}
		ImportActivity importer = Robolectric.buildActivity(ImportActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return ((TextView) importer.findViewById(R.id.tvHint)).getText().toString();
	}

	/**
	 * route is a one-slot array used as an out parameter; it receives the first route
	 * getMyRoutes(1) returns, and the points are those stored between that route's begin and end
	 * times.
	 */
	private static List<LocationBean> importedPoints(MyRouteBean[] route) {
		TrackDatabase db = new TrackDatabase(RuntimeEnvironment.getApplication());
		db.open();
		route[0] = db.getMyRoutes(1).get(0);
		return db.getTrackLocationBeans(route[0].getBeginTime(), route[0].getEndTime(), 0);
	}

	@Test
	public void kmlLineStringReadsLongitudeFirstWithMadeUpTimes() throws Exception {
		// A LineString lists coordinates as longitude,latitude,altitude; the third point has no
		// altitude.
		String hint = importText("ridge.kml", "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><Placemark><name>Ridge</name>"
				+ "<LineString><coordinates>116.4,39.9,100 116.401,39.901,110 116.402,39.902</coordinates></LineString></Placemark></Document></kml>");
		// The hint carries the placemark name and the count of points read, 3.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.gpx_import_hint, "Ridge", 3), hint);
		MyRouteBean[] route = new MyRouteBean[1];
		List<LocationBean> points = importedPoints(route);
		assertEquals(3, points.size());
		assertEquals(39.901, points.get(1).getLatitude(), 1e-9);
		assertEquals(116.401, points.get(1).getLongitude(), 1e-9);
		assertEquals(110, points.get(1).getAltitude(), 1e-9);
		// LineString points carry no times, so times are made up; the third point's time is two
		// more than the first's, and the route duration stays 0.
		assertEquals(points.get(0).getLocationTime() + 2, points.get(2).getLocationTime());
		assertEquals(0, route[0].getDuration());
	}

	@Test
	public void gpxPointsWithoutTimeGetMadeUpTimesExceptWhileRecording() throws Exception {
		String gpx = "<gpx><trk><name>Dusk</name><trkseg><trkpt lat=\"39.9\" lon=\"116.4\"><ele>12</ele></trkpt>"
				+ "<trkpt lat=\"39.901\" lon=\"116.4\"/></trkseg></trk></gpx>";
		Context context = RuntimeEnvironment.getApplication();
		// A non-zero ROUTE_BEGIN_TIME marks a recording in progress, and import is refused with a
		// hint ending in that message.
		HikingUtils.setPrefLong(context, "ROUTE_BEGIN_TIME", System.currentTimeMillis());
		String hint = importText("dusk.gpx", gpx);
		assertTrue(hint, hint.endsWith("during recording, a new route can't be imported. "));

		// With the mark cleared, the same file imports two points; the second point has no time
		// and gets the first point's time plus one.
		HikingUtils.setPrefLong(context, "ROUTE_BEGIN_TIME", 0L);
		assertEquals(context.getString(R.string.gpx_import_hint, "Dusk", 2), importText("dusk.gpx", gpx));
		MyRouteBean[] route = new MyRouteBean[1];
		List<LocationBean> points = importedPoints(route);
		assertEquals(12, points.get(0).getAltitude(), 1e-9);
		assertEquals(points.get(0).getLocationTime() + 1, points.get(1).getLocationTime());
		assertEquals(0, route[0].getDuration());
		assertEquals(0, route[0].getMaxSpeed(), 0);
	}
	@Test
	public void gpxPointWithRepeatedTimeAddsNoDistance() throws Exception {
		importText("twice.gpx", "<gpx><trk><name>Twice</name><trkseg>"
				+ "<trkpt lat=\"39.9\" lon=\"116.4\"><time>2024-05-01T08:00:00Z</time></trkpt>"
				+ "<trkpt lat=\"39.901\" lon=\"116.4\"><time>2024-05-01T08:00:00Z</time></trkpt>"
				+ "<trkpt lat=\"39.902\" lon=\"116.4\"><time>2024-05-01T08:01:00Z</time></trkpt></trkseg></trk></gpx>");
		MyRouteBean[] route = new MyRouteBean[1];
		// The middle point repeats the first point's time and is dropped, leaving two points; from
		// latitude 39.9 to 39.902 is 0.002 degrees, about 222 m at about 111.2 km per degree,
		// within 2 m.
		assertEquals(2, importedPoints(route).size());
		assertEquals(222, route[0].getDistance(), 2);
	}

	@Test
	public void kmlTrackWithOneRepeatedTimeIsStillImported() throws Exception {
		// A gx:Track pairs each when with a gx:coord in order; both whens are equal here, and the
		// route is still created under its placemark name.
		importText("still.kml", "<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\"><Document><Placemark><name>Still</name>"
				+ "<gx:MultiTrack><gx:Track><when>2024-05-01T08:00:00Z</when><when>2024-05-01T08:00:00Z</when>"
				+ "<gx:coord>116.4 39.9 100</gx:coord><gx:coord>116.4 39.901 100</gx:coord></gx:Track></gx:MultiTrack></Placemark></Document></kml>");
		MyRouteBean[] route = new MyRouteBean[1];
		importedPoints(route);
		assertEquals("Still", route[0].getRouteName());
	}
}
