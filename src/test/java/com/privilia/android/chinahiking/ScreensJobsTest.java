/*
 * Robolectric tests that open the statistics, settings, colour picker, help, app list and privacy
 * screens as a user reaches them, and check what each shows and stores. startMain grants location
 * and storage permissions before building the main screen. open takes the intent that a screen
 * just started, checks its target class and builds that screen from it. In the tests that need
 * routes, emptyDatabase clears the route table, recordRoute writes routes straight to the track
 * database, and the database is closed before the screens read it. Preferences change through
 * change, which calls a preference's listener as a user edit does.
 */
package com.privilia.android.chinahiking;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity.Header;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Polyline;
import com.google.android.material.tabs.TabLayout;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.obvarex.android.libcommonsv7.PrivacyAndAgreementActivity;
import com.privilia.android.chinahiking.record.MainActivity4;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;

/** The statistics, settings, help, all apps, colour and privacy screens, opened as the user opens them. */
@RunWith(RobolectricTestRunner.class)
public class ScreensJobsTest {

	static MainActivity4 startMain() {
		// Location and storage permissions are granted before setup, as for a user who has already
		// accepted them.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, WRITE_EXTERNAL_STORAGE);
		MainActivity4 main = Robolectric.buildActivity(MainActivity4.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	static <T extends Activity> T open(Activity from, Class<T> screen) {
		Intent next = shadowOf(from).getNextStartedActivity();
		// Fails at once if the screen just started is not the expected class.
		assertEquals(screen.getName(), next.getComponent().getClassName());
		T shown = Robolectric.buildActivity(screen, next).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return shown;
	}

	/** The open database, without the routes that earlier tests of this run left in it. */
	static TrackDatabase emptyDatabase() {
		TrackDatabase database = new TrackDatabase(RuntimeEnvironment.getApplication());
		database.open();
		// Only tRoute is cleared; positions and other tables keep rows from earlier tests.
		database.execSql("DELETE FROM tRoute");
		return database;
	}

	/** A route as MainActivity4 records it: insertRoute when recording starts, fixes, saveRoute when saved. */
	static long recordRoute(TrackDatabase database, int type, long duration, float distance, float maxSpeed) throws InterruptedException {
		// Sleeps 2 ms so that routes recorded back to back get distinct times.
		Thread.sleep(2);
		long rid = database.insertRoute("Route from");
		long begin = System.currentTimeMillis();
		Location fix = new Location("gps");
		fix.setLatitude(39.9);
		fix.setLongitude(116.4);
		fix.setTime(begin + 1);
		database.savePosition(fix);
		// One position at begin + 1 and an end time of begin + 2; average speed is distance × 3600
		// / duration, so 5000 m over 3600000 ms gives 5 km/h.
		database.saveRoute(rid, "Walk", "", type, duration, distance, distance * 3600f / duration, maxSpeed, "", begin + 2, 0);
		return rid;
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static String snackbarText(Activity activity) {
		// Looks up the Material snackbar text in the window's decor view; with no snackbar shown
		// the lookup returns null and getText throws.
		TextView shown = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
		return shown.getText().toString();
	}

	@Test
	public void statsListTotalsPerPeriodAndExportsCsv() throws Exception {
		TrackDatabase database = emptyDatabase();
		recordRoute(database, 1001, 3600000L, 5000f, 7f);
		recordRoute(database, 1001, 1800000L, 2500f, 9f);
		recordRoute(database, 1003, 600000L, 4000f, 30f);
		// imported GPX routes (type 10) have no type name and no spinner row
		for (int i = 0; i < 3; i++) recordRoute(database, 10, 600000L, 1000f, 5f);
		database.closeDatabase();

		MainActivity4 main = startMain();
		shadowOf(main).clickMenuItem(R.id.miStats);
		StatActivity2 stats = open(main, StatActivity2.class);

		Spinner types = stats.findViewById(R.id.spRouteType);
		// Two spinner rows, for types 1001 and 1003; the type 10 routes add none.
		assertEquals(2, types.getCount());
		assertEquals(1, ((ListView) stats.findViewById(R.id.lvStat)).getCount());
		// Type 1001 totals: 5000 + 2500 = 7500 m shown as 7.50km, 1 h + 0.5 h = 5400000 ms, the
		// larger maximum of 7 and 9, and 7.5 km / 1.5 h = 5.0 km/h.
		assertEquals("2", text(stats, R.id.tvTracks));
		assertEquals("7.50km", text(stats, R.id.tvDistance));
		assertEquals(HikingUtils.formatDurationHms(5400000L), text(stats, R.id.tvTotalTime));
		assertEquals("9.0km/h", text(stats, R.id.tvMaxSpeed));
		assertEquals("5.0km/h", text(stats, R.id.tvAvgSpeed));

		// Switches to yearly totals; the period label shows the current year.
		stats.findViewById(R.id.tvYear).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)), text(stats, R.id.tvYearDetail));
		// The second type, 1003, has one route of 4000 m.
		types.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1", text(stats, R.id.tvTracks));
		assertEquals("4.00km", text(stats, R.id.tvDistance));

		// Export writes a CSV whose path the snackbar shows: seven lines, with the yearly row for
		// type 1001 at index 1 and a total row for type 1003 at index 5.
		stats.findViewById(R.id.btnExport).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		File csv = new File(snackbarText(stats));
		List<String> lines = Files.readAllLines(csv.toPath());
		assertTrue(csv.getName().contains("-yearly-report-"));
		assertEquals(7, lines.size());
		assertEquals("1," + text(stats, R.id.tvYearDetail) + "," + types.getItemAtPosition(0) + ",2,\"7.50\",km,"
				+ HikingUtils.formatDurationHms(5400000L) + ",\"5.0\",\"9.0\",km/h", lines.get(1));
		assertTrue(lines.get(5).startsWith(stats.getString(R.string.total) + ",," + types.getItemAtPosition(1) + ",1,\"4.00\",km,"));
		// The main screen's statistics button opens the same screen.
		main.findViewById(R.id.btnStat).performClick();
		assertEquals(StatActivity2.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void settingsChangesReachTheMainScreen() {
		MainActivity4 main = startMain();
		shadowOf(main).clickMenuItem(R.id.miSetting);
		SettingsActivity3 settings = open(main, SettingsActivity3.class);
		ListView headers = settings.getListView();
		assertEquals(4, headers.getCount());
		assertEquals("Tracks and markers", ((Header) headers.getItemAtPosition(2)).getTitle(settings.getResources()));

		PreferenceFragment general = header(settings, 0);
		ListPreference distanceUnit = (ListPreference) general.findPreference("pref_distance_unit");
		assertEquals("Kilometres", distanceUnit.getSummary());
		// Distance unit 2 switches to miles; summaries under the other headers then show feet and
		// mph.
		change(distanceUnit, "2");
		assertEquals("Miles", distanceUnit.getSummary());

		PreferenceFragment location = header(settings, 1);
		change(location.findPreference("pref_location_interval_foreground"), "5");
		assertEquals("5 " + settings.getString(R.string.second), location.findPreference("pref_location_interval_foreground").getSummary());
		assertEquals("16 ft", location.findPreference("pref_location_distance_interval").getSummary());

		PreferenceFragment track = header(settings, 2);
		Preference maxSpeed = track.findPreference("pref_max_speed_threshold");
		assertEquals("80 mph", maxSpeed.getSummary());
		change(maxSpeed, "50");
		assertEquals("50 mph", maxSpeed.getSummary());
		// 50 mph is stored as 50 × 1.609344 ≈ 80.47, and an altitude calibration of 100 ft as
		// 30.48.
		assertEquals(50 * 1.609344f, HikingUtils.getPrefFloat(settings, "pref_max_speed_threshold", 0), 0.01f);
		change(track.findPreference("pref_altitude_calibration"), "100");
		assertEquals(30.48f, HikingUtils.getPrefFloat(settings, "pref_altitude_calibration", 0), 0.01f);
		ListPreference voice = (ListPreference) track.findPreference("pref_voice_frequency");
		change(voice, "2");
		assertEquals("Every 1 mile", voice.getSummary());
		assertEquals("2", HikingUtils.getPrefString(settings, "pref_voice_frequency_old", ""));

		// Clearing the started services first makes the next started service the one the new main
		// screen starts, which carries the 5 s interval.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		MainActivity4 again = startMain();
		assertEquals("mi", text(again, R.id.tvDistanceUnit));
		assertEquals("mi/h", text(again, R.id.tvSpeedUnit1));
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(5, service.getIntExtra("com.privilia.android.chinahiking.intentExtraName_locationInterval", 0));
		assertTrue(((CheckBox) again.findViewById(R.id.cbxVoice)).isChecked());
		again.findViewById(R.id.tvSetting).performClick();
		assertEquals(SettingsActivity3.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	/** Taps a header; the phone layout shows its fragment in a new settings screen. */
	static PreferenceFragment header(SettingsActivity3 settings, int position) {
		ListView headers = settings.getListView();
		// The row is clicked with no view; on a phone layout this starts a new settings screen for
		// the header, and when no screen starts the fragment is looked up in this one.
		headers.performItemClick(null, position, position);
		Intent next = shadowOf(settings).getNextStartedActivity();
		SettingsActivity3 shown = next == null ? settings : Robolectric.buildActivity(SettingsActivity3.class, next).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		List<Fragment> fragments = shown.getFragmentManager().getFragments();
		// The last fragment added is taken as the header's preferences.
		return (PreferenceFragment) fragments.get(fragments.size() - 1);
	}

	/** What a preference does with a value the user enters: the listener, then the stored value. */
	static void change(Preference preference, String value) {
		// The value is stored only if the listener accepts it; each preference passed needs a
		// change listener and must be a ListPreference or EditTextPreference, or this throws.
		if (preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value)) {
			if (preference instanceof ListPreference) ((ListPreference) preference).setValue(value);
			else ((EditTextPreference) preference).setText(value);
		}
	}

	@Test
	public void routeColourPickedInSettingsIsUsedByTheMap() throws Exception {
		TrackDatabase database = emptyDatabase();
		recordRoute(database, 1001, 600000L, 1000f, 6f);
		database.closeDatabase();
		HikingUtils.setDefaultPrefString(RuntimeEnvironment.getApplication(), "pref_route_line_width", "10");
		SettingsActivity3 settings = Robolectric.buildActivity(SettingsActivity3.class).setup().get();
		PreferenceFragment track = header(settings, 2);
		PreferenceScreen screen = track.getPreferenceScreen();
		int row = 0;
		while (!"pref_route_line_color".equals(((Preference) screen.getRootAdapter().getItem(row)).getKey())) row++;
		screen.onItemClick(null, null, row, row);
		ColorPickerActivity picker = open(track.getActivity(), ColorPickerActivity.class);
		ColorPicker wheel = picker.findViewById(R.id.picker);
		wheel.setColor(0xff00a000);
		// The colour the wheel reports is compared later, not the value passed to setColor.
		int chosen = wheel.getColor();
		picker.findViewById(R.id.btnConfirm).performClick();
		assertTrue(picker.isFinishing());
		assertEquals(chosen, HikingUtils.getPrefInt(picker, "pref_route_line_color", 0));

		MainActivity4 main = startMain();
		ListView routes = main.findViewById(R.id.lvRouteList);
		// Tapping the first route draws it; the map then holds one polyline with the chosen colour
		// and the width 10 set before.
		routes.performItemClick(routes.getAdapter().getView(0, null, routes), 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		AMap map = ((MapView) main.findViewById(R.id.map)).getMap();
		List<Polyline> lines = (List<Polyline>) field(map, "polylines");
		assertEquals(1, lines.size());
		assertEquals(chosen, field(lines.get(0), "color"));
		assertEquals(10f, lines.get(0).getWidth(), 0f);
	}

	static Object field(Object owner, String name) throws Exception {
		// getDeclaredField looks only at the object's own class, so a field declared in a
		// superclass is not found and NoSuchFieldException is thrown.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	@Test
	public void helpListsTextsWithNameAndVersionLast() {
		MainActivity4 main = startMain();
		shadowOf(main).clickMenuItem(R.id.miHelp);
		HelpActivity help = open(main, HelpActivity.class);
		ExpandableListView list = help.findViewById(R.id.elvHelp);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		// Seven help groups with five entries in the first; the first row of the last group shows
		// the app name and version, separated by three spaces.
		assertEquals(7, adapter.getGroupCount());
		assertEquals(5, adapter.getChildrenCount(0));
		assertTrue(list.expandGroup(6));
		TextView last = (TextView) adapter.getChildView(6, 0, true, null, list);
		assertEquals(help.getString(R.string.app_name) + "   " + help.getString(R.string.app_version), last.getText().toString());
		main.findViewById(R.id.tvHelp).performClick();
		assertEquals(HelpActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void allAppsTogglesDescriptionAndOpensDownloadLink() {
		MainActivity4 main = startMain();
		main.findViewById(R.id.tvDownload).performClick();
		AllAppsActivity apps = open(main, AllAppsActivity.class);
		assertEquals(View.GONE, apps.findViewById(R.id.incChinaHiking).getVisibility());
		assertEquals(View.VISIBLE, apps.findViewById(R.id.incMyTrack).getVisibility());
		View family = apps.findViewById(R.id.incFamilyTracker);
		View description = family.findViewById(R.id.llMain);
		assertEquals(View.GONE, description.getVisibility());
		// Tapping an entry toggles its description; its download row starts a view intent for the
		// store page.
		family.performClick();
		assertEquals(View.VISIBLE, description.getVisibility());
		family.performClick();
		assertEquals(View.GONE, description.getVisibility());
		family.findViewById(R.id.tvDownload).performClick();
		Intent download = shadowOf(apps).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertTrue(download.getDataString().startsWith("https://play.google.com/store/apps/details?id="));
	}

	@Test
	public void privacyPagesShowBothUrlsAndOfflineSnackbar() {
		// With no active network, the privacy screen shows its offline snackbar.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// The two extras give the privacy and agreement page URLs, which load into the pager's
		// first and second WebView.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrivacyAndAgreementActivity.class)
				.putExtra("com.obvarex.android.libcommonsv7.intentExtraName_url_privacy", "https://app.example/privacy.html")
				.putExtra("com.obvarex.android.libcommonsv7.intentExtraName_url_agreement", "https://app.example/agreement.html");
		PrivacyAndAgreementActivity privacy = Robolectric.buildActivity(PrivacyAndAgreementActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		TabLayout tabs = privacy.findViewById(R.id.tabs);
		assertEquals(2, tabs.getTabCount());
		assertEquals("User agreement", tabs.getTabAt(1).getText().toString());
		assertEquals("No network connection.", snackbarText(privacy));
		ViewPager pager = privacy.findViewById(R.id.viewPager);
		assertEquals("https://app.example/privacy.html", shadowOf((WebView) pager.getChildAt(0)).getLastLoadedUrl());
		// Selecting the second tab moves the pager to page 1.
		tabs.getTabAt(1).select();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, pager.getCurrentItem());
		assertEquals("https://app.example/agreement.html", shadowOf((WebView) pager.getChildAt(1)).getLastLoadedUrl());

		// Built with no extras, its WebView still loads an https page.
		ShowPrivacyActivity show = Robolectric.buildActivity(ShowPrivacyActivity.class).setup().get();
		assertTrue(shadowOf((WebView) show.findViewById(R.id.wvPrivacy)).getLastLoadedUrl().startsWith("https://"));
	}
}
