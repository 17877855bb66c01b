/*
 * Checks, under Robolectric, the rules behind the statistics, settings, app-list and colour-picker
 * screens. It covers how TrackDatabase groups routes into days, weeks, months and years, how
 * StatActivity2 formats distances and speeds for each unit preference, and how StatTimelineAdapter
 * sizes its bars. It also covers how SettingsActivity3 turns typed values into stored kilometres
 * per hour and metres, and how empty data and cancelled or default colour choices behave. Routes
 * are recorded through ScreensJobsTest helpers and then given fixed begin times by writing the
 * database file directly. Unit preferences are written first, and a fresh activity is built after
 * each change.
 */
package com.privilia.android.chinahiking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.larswerkman.holocolorpicker.ColorPicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/** The rules the statistics and settings screens rest on: period grouping and unit conversions. */
@RunWith(RobolectricTestRunner.class)
public class ScreensRulesTest {

	/**
	 * Builds epoch milliseconds for a wall-clock time in the default time zone. The month is
	 * 1-based here and shifted to Calendar's 0-based month, and clear() zeroes seconds and
	 * milliseconds so equal inputs give equal values; local(2025, 3, 2, 23, 30) is 2 March 2025 at
	 * 23:30.
	 */
	private static long local(int year, int month, int day, int hour, int minute) {
		Calendar time = Calendar.getInstance();
		time.clear();
		time.set(year, month - 1, day, hour, minute);
		return time.getTimeInMillis();
	}

	/**
	 * Renders getStatsByPeriod for route type 1001, from the start of 2018 until now, as "label x
	 * count" strings such as "2025-03x3" for three routes in March 2025. A whole grouping can then
	 * be compared as one string, in the order the query returns it.
	 */
	private static String groups(TrackDatabase database, String period) {
		List<String> shown = new ArrayList<>();
		for (HashMap<String, Object> row : database.getStatsByPeriod(period, 1001, local(2018, 1, 1, 0, 0), System.currentTimeMillis())) {
			shown.add(row.get("yearMonth") + "x" + row.get("tracks"));
		}
		return shown.toString();
	}

	@Test
	public void periodsSplitAtMidnightMondayMonthAndYear() throws Exception {
		TrackDatabase database = ScreensJobsTest.emptyDatabase();
		long[] begins = {
				local(2025, 3, 2, 23, 30), local(2025, 3, 3, 0, 30), local(2025, 3, 9, 22, 0), // Sunday, Monday, next Sunday
				local(2025, 1, 31, 12, 0), local(2025, 2, 1, 12, 0), // Friday and Saturday of one week, two months
				local(2024, 12, 31, 23, 0), local(2025, 1, 1, 1, 0) }; // new year
		// Opens the same file TrackDatabase uses and overwrites beginTime and endTime, because
		// recordRoute stamps each route with the current time. Every route lasts 600000 ms (10
		// minutes), so even 23:30 plus 10 minutes stays on the same day.
		SQLiteDatabase file = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath(TrackDatabase.getDbPath()).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		for (long begin : begins) {
			long rid = ScreensJobsTest.recordRoute(database, 1001, 600000L, 1000f, 5f);
			ContentValues moved = new ContentValues();
			moved.put("beginTime", begin);
			moved.put("endTime", begin + 600000L);
			file.update("tRoute", moved, "_id=?", new String[] {String.valueOf(rid)});
		}
		// The second handle is closed before the grouping queries run on the database's own
		// connection.
		file.close();

		// Daily groups come newest first, one route each because all seven dates differ; 23:30 on
		// 2 March and 00:30 on 3 March land on separate days.
		assertEquals("[2025-03-09x1, 2025-03-03x1, 2025-03-02x1, 2025-02-01x1, 2025-01-31x1, 2025-01-01x1, 2024-12-31x1]", groups(database, "daily"));
		// weeks start on Monday and count from 1; the days of a new year before its first Monday are its week 1
		assertEquals("[2025-10x2, 2025-09x1, 2025-05x2, 2025-01x1, 2024-54x1]", groups(database, "weekly"));
		// March holds three routes (2, 3 and 9 March). The 31 January and 1 February routes split
		// although they share a week, and the two routes two hours apart across New Year fall in
		// 2024-12 and 2025-01.
		assertEquals("[2025-03x3, 2025-02x1, 2025-01x2, 2024-12x1]", groups(database, "monthly"));
		// Six of the seven routes begin in 2025 and one in 2024.
		assertEquals("[2025x6, 2024x1]", groups(database, "yearly"));
		// A period name the query does not know, such as "week", yields an empty list.
		assertEquals("[]", groups(database, "week"));
		database.closeDatabase();
	}

	/**
	 * Writes the distance unit, speed unit and yards flag to default preferences, then runs a
	 * StatActivity2 through setup so its formatters read those settings. The asserts below show
	 * the codes: "1" is kilometres, "2" miles and "3" nautical miles.
	 */
	private static StatActivity2 statsIn(String distanceUnit, String speedUnit, boolean yards) {
		Context context = RuntimeEnvironment.getApplication();
		HikingUtils.setDefaultPrefString(context, "pref_distance_unit", distanceUnit);
		HikingUtils.setDefaultPrefString(context, "pref_speed_unit", speedUnit);
		HikingUtils.setDefaultPrefBoolean(context, "pref_yards_and_miles", yards);
		return Robolectric.buildActivity(StatActivity2.class).setup().get();
	}

	@Test
	public void distancesAndSpeedsInKilometresMilesYardsAndNauticalMiles() {
		// In kilometres, 850 m stays in whole metres, 1.5 km shows two decimals and 12 km one
		// decimal, while 10 km/h keeps one decimal.
		StatActivity2 stats = statsIn("1", "1", false);
		assertEquals("850m", stats.formatDistance(850f));
		assertEquals("1.50km", stats.formatDistance(1500f));
		assertEquals("12.0km", stats.formatDistance(12000f));
		assertEquals("10.0km/h", stats.formatSpeed(10f));

		// Miles with yards: 1000 m is 1000 / 0.9144 ≈ 1093.6, shown as 1094 yds, and one mile is
		// 1609.344 m. 20000 m is ≈ 12.4 mi, and 10 km/h ÷ 1.609344 ≈ 6.2 mi/h.
		stats = statsIn("2", "1", true);
		assertEquals("1094yds", stats.formatDistance(1000f));
		assertEquals("1.00mi", stats.formatDistance(1609.344f));
		assertEquals("12.4mi", stats.formatDistance(20000f));
		assertEquals("6.2mi/h", stats.formatSpeed(10f));

		// Without the yards flag, short distances also show in miles (1000 m ≈ 0.62 mi). Speed
		// unit "2" shows pace in min/km even with miles chosen: 60 / 10 km/h = 6.0. A zero speed
		// gives an empty string instead of an infinite pace.
		stats = statsIn("2", "2", false);
		assertEquals("0.62mi", stats.formatDistance(1000f));
		assertEquals("6.0min/km", stats.formatSpeed(10f));
		assertEquals("", stats.formatSpeed(0f));

		// One nautical mile is 1852 m, and 10 km/h ÷ 1.852 ≈ 5.4 knots.
		stats = statsIn("3", "1", false);
		assertEquals("1.00nm", stats.formatDistance(1852f));
		assertEquals("5.4knot", stats.formatSpeed(10f));
	}

	@Test
	public void timelineBarsScaleToTheLongestPeriod() {
		StatActivity2 stats = statsIn("1", "1", false);
		// Two monthly rows whose duration doubles (30 then 60 minutes) while distance halves (4000
		// then 2000 m). Each kind of bar therefore reaches full width on one row and half width on
		// the other.
		ArrayList<HashMap<String, Object>> rows = new ArrayList<>();
		for (int i = 1; i <= 2; i++) {
			HashMap<String, Object> row = new HashMap<>();
			row.put("yearMonth", "2025-0" + i);
			row.put("duration", 1800000L * i);
			row.put("distance", 4000f / i);
			rows.add(row);
		}
		StatTimelineAdapter adapter = new StatTimelineAdapter(stats, rows, "monthly");
		ListView parent = new ListView(stats);
		View first = adapter.getView(0, null, parent);
		View second = adapter.getView(1, null, parent);
		// full is the width of the longer distance bar. The longer duration bar must match it and
		// both shorter bars must be half as wide, within one pixel for integer rounding.
		int full = first.findViewById(R.id.vDistance).getLayoutParams().width;
		assertEquals(full, second.findViewById(R.id.vDuration).getLayoutParams().width);
		assertEquals(full / 2, second.findViewById(R.id.vDistance).getLayoutParams().width, 1);
		assertEquals(full / 2, first.findViewById(R.id.vDuration).getLayoutParams().width, 1);
		assertEquals("2025-02", ((TextView) second.findViewById(R.id.tvYearMonthWeek)).getText().toString());
	}

	@Test
	public void maxSpeedAndAltitudeAreStoredInKilometresPerHourAndMetres() {
		SettingsActivity3 settings = Robolectric.buildActivity(SettingsActivity3.class).setup().get();
		// The settings fragment at header index 2 holds both preferences read below.
		PreferenceFragment track = ScreensJobsTest.header(settings, 2);
		Preference maxSpeed = track.findPreference("pref_max_speed_threshold");
		Preference altitude = track.findPreference("pref_altitude_calibration");
		// The user types 54 and 100 in the unit set through the static
		// SettingsActivity3.distanceUnit, and the stored values come back in km/h and metres. 54
		// mi/h is 54 × 1.609344 ≈ 86.9 km/h and 54 knots is 54 × 1.852 ≈ 100.0 km/h. In miles, 100
		// ft of altitude is 30.48 m, while the nautical setting keeps metres.
		String[] units = {"1", "2", "3"};
		float[] kmh = {54f, 54f * 1.609344f, 54f * 1.852f};
		float[] metres = {100f, 30.48f, 100f};
		for (int i = 0; i < 3; i++) {
			SettingsActivity3.distanceUnit = units[i];
			ScreensJobsTest.change(maxSpeed, "54");
			ScreensJobsTest.change(altitude, "100");
			assertEquals(kmh[i], HikingUtils.getPrefFloat(settings, "pref_max_speed_threshold", 0), 0.01f);
			assertEquals(metres[i], HikingUtils.getPrefFloat(settings, "pref_altitude_calibration", 0), 0.01f);
		}
		// The summary repeats the typed value with the last unit used, nautical miles per hour.
		assertEquals("54 nm/h", maxSpeed.getSummary());
		// An empty entry stores the default of 80 in the current unit, converted to km/h: 80 ×
		// 1.852 ≈ 148.2.
		ScreensJobsTest.change(maxSpeed, "");
		assertEquals(80f * 1.852f, HikingUtils.getPrefFloat(settings, "pref_max_speed_threshold", 0), 0.01f);
	}

	@Test
	public void emptyDatabaseHidesDetailsAndExportsNothing() {
		// Empties the tables before the statistics screen starts, so it finds no route type, shows
		// a snackbar and hides the details panel.
		ScreensJobsTest.emptyDatabase().closeDatabase();
		StatActivity2 stats = statsIn("1", "1", false);
		// Idling the main looper runs the posted work, so the snackbar exists before its text is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("No Route Type.", ScreensJobsTest.snackbarText(stats));
		assertEquals(View.GONE, stats.findViewById(R.id.llDetails).getVisibility());
		// Export with no rows reports "No Data" instead of writing anything.
		stats.findViewById(R.id.btnExport).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("No Data", ScreensJobsTest.snackbarText(stats));
	}

	@Test
	@Config(qualifiers = "zh-rCN")
	public void simplifiedChineseListsChinaHikingWithItsDirectDownload() {
		// With the simplified-Chinese qualifier, the app list hides the incMyTrack entry and shows
		// incChinaHiking. Its download link starts an activity whose data is the direct package
		// address.
		AllAppsActivity apps = Robolectric.buildActivity(AllAppsActivity.class).setup().get();
		assertEquals(View.GONE, apps.findViewById(R.id.incMyTrack).getVisibility());
		View chinaHiking = apps.findViewById(R.id.incChinaHiking);
		assertEquals(View.VISIBLE, chinaHiking.getVisibility());
		chinaHiking.findViewById(R.id.tvDownload).performClick();
		assertEquals("https://www.apphost.example/downloads/ChinaHiking.apk", shadowOf(apps).getNextStartedActivity().getDataString());
	}

	@Test
	public void colourDefaultStoresBlueAndCancelKeepsTheStoredColour() {
		// A green colour is stored first, so the test can show that cancel leaves it unchanged
		// after the picker moved to red.
		HikingUtils.setPrefInt(RuntimeEnvironment.getApplication(), "pref_route_line_color", 0xff00a000);
		ColorPickerActivity picker = Robolectric.buildActivity(ColorPickerActivity.class).setup().get();
		((ColorPicker) picker.findViewById(R.id.picker)).setColor(0xffa00000);
		picker.findViewById(R.id.btnCancel).performClick();
		assertEquals(0xff00a000, HikingUtils.getPrefInt(picker, "pref_route_line_color", 0));
		// A second picker instance: Set default writes HikingUtils.BLUE_COLOR and finishes the
		// screen.
		picker = Robolectric.buildActivity(ColorPickerActivity.class).setup().get();
		picker.findViewById(R.id.btnSetDefault).performClick();
		assertEquals(HikingUtils.BLUE_COLOR, HikingUtils.getPrefInt(picker, "pref_route_line_color", 0));
		assertTrue(picker.isFinishing());
	}
}
