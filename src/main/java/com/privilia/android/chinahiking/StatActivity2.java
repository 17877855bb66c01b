/*
 * Shows route statistics from TrackDatabase grouped per day, week, month or year, and exports them
 * to CSV. onCreate opens the database, loads unit preferences and fills the route type spinner
 * from types recorded since startTime. A tab click sets selectedTabId and calls loadRoutes, which
 * maps the tab to a period, queries rows, binds a StatTimelineAdapter and posts refreshWhat so
 * that the first row gets clicked. The export button writes a block of rows plus a total for each
 * route type, using the period from the last loadRoutes and the units from loadUnitPrefs.
 */
package com.privilia.android.chinahiking;

import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Statistics of routes per day, week, month or year, with CSV export.
 */
public class StatActivity2 extends AppCompatActivity implements View.OnClickListener {
	private static final String sdCardPath = Environment.getExternalStorageDirectory().toString();
	/**
	 * Exported CSV files go in this folder on external storage, and buildExportPath creates it
	 * when it is missing.
	 */
	private static final String myTracksDir = sdCardPath + "/mytracks/";

	/**
	 * Message to select the first row of the statistics list.
	 */
	private final int refreshWhat = 111;

	/**
	 * Built in the constructor, so it is bound to the looper of the thread that creates the
	 * activity.
	 */
	private final Handler handler;
	private TrackDatabase statDb;
	private long startTime;
	int selectedTabId;
	/**
	 * Holds the query period string that loadRoutes sets and exportCsv reuses through
	 * writeRecords.
	 */
	private String period;

	private LinearLayout detailsLayout;
	private ListView statListView;
	private Spinner routeTypeSpinner;

	StatTimelineAdapter statAdapter;
	/**
	 * Only ids of 1001 or more are kept, so position i here matches position i in routeTypeNames
	 * and in the spinner.
	 */
	ArrayList<Integer> routeTypeIds;
	private ArrayList<String> routeTypeNames;
	/**
	 * Read by loadRoutes but not assigned within this class, so it stays 0 until code outside the
	 * class sets it.
	 */
	int routeType;
	private SimpleDateFormat dateFormat;
	private DecimalFormat integerFormat;
	private DecimalFormat oneDecimalFormat;
	private DecimalFormat twoDecimalFormat;
	String speedUnitLabel;
	private String speedUnit;
	private String distanceUnit;
	/**
	 * Multiplies km/h speeds into the chosen distance unit, e.g. 0.621371 for miles.
	 */
	private float unitFactor;

	private String distanceUnitLabel;
	private boolean useYardsAndMiles;

	ArrayList<HashMap<String, Object>> statRows;

	/**
	 * Holds the display name of the route type currently being exported, and writeRecords writes
	 * it into every row.
	 */
	private String userName;

	/**
	 * Reset before each export and set by writeLine or closeWriter when a write fails, which stops
	 * the loop over route types.
	 */
	private boolean exportFailed;

	public StatActivity2() {
		handler = new WeakActivityHandler(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (MyApplication.alwaysEnglish) {
			HikingUtils.forceEnglish(this);
		}
		setContentView(R.layout.activity_stat2);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			// clear FLAG_TRANSLUCENT_STATUS flag:
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			// add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			// finally change the color
			window.setStatusBarColor(getResources().getColor(R.color.statusbar_background));
		}
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		statDb = new TrackDatabase(this);
		// Stays open for the activity's lifetime and is closed in onDestroy.
		statDb.open();

		detailsLayout = (LinearLayout) findViewById(R.id.llDetails);
		routeTypeSpinner = (Spinner) findViewById(R.id.spRouteType);
		statListView = (ListView) findViewById(R.id.lvStat);
		findViewById(R.id.tvDaily).setOnClickListener(this);
		findViewById(R.id.tvWeek).setOnClickListener(this);
		findViewById(R.id.tvMonth).setOnClickListener(this);
		findViewById(R.id.tvYear).setOnClickListener(this);
		findViewById(R.id.btnExport).setOnClickListener(this);

		dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		integerFormat = new DecimalFormat("##0");
		oneDecimalFormat = new DecimalFormat("##0.0");
		twoDecimalFormat = new DecimalFormat("##0.00");

		// start time for all statistics
		String startTimeStr = "2018-01-01 00:00:01";
		// Every query covers the span from this fixed start up to the current time.
		startTime = HikingUtils.parseDateToMillis(startTimeStr);
		loadUnitPrefs();

		// load data
		period = "week";
		selectedTabId = R.id.tvWeek;
		// The week tab starts selected, which matches selectedTabId so that selectTab can deselect
		// it later.
		findViewById(R.id.tvWeek).setSelected(true);

		loadRouteTypes();

		statListView.setOnItemClickListener(new StatDetailItemClickListener(this));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (statDb != null) {
			statDb.closeDatabase();
		}
	}

	private void handleStatMessage(Message msg) {
		if (msg.what != refreshWhat) {
			// Message type is not handled.
			Log.v("ChinaHiking", "Unhandled message: " + msg.what);
			return;
		}

		// Arrives through the handler, so it runs after loadRoutes has returned and the new
		// adapter is in place. It then simulates a click on row 0.
		statListView.performItemClick(statListView.getChildAt(0), 0, statListView.getItemIdAtPosition(0));
	}

	private String buildExportPath() {
		File myDir = new File(myTracksDir);
		if (!myDir.exists()) {
			myDir.mkdir();
		}

		String timeType = "";
		if (selectedTabId == R.id.tvDaily) {
			timeType = "daily-report-";
		} else if (selectedTabId == R.id.tvWeek) {
			timeType = "weekly-report-";
		} else if (selectedTabId == R.id.tvMonth) {
			timeType = "monthly-report-";
		} else if (selectedTabId == R.id.tvYear) {
			timeType = "yearly-report-";
		}
		long time = System.currentTimeMillis();
		String curentTime = String.valueOf(time);
		// With the week tab and a time of 1700000000000, this yields myTracksDir + app name +
		// "-weekly-report-1700000000000.csv".
		String exportFilePath = myTracksDir + getString(R.string.app_name_en) + "-" + timeType + curentTime + ".csv";
		return exportFilePath;
	}

	/**
	 * save the statistics of each route type to a CSV file
	 */
	private void exportCsv() {
		String exportFilePath = "";
		// With no route types, nothing is written and the snackbar shows "No Data".
		if (routeTypeIds.size() < 1) {
			exportFilePath = "No Data";
		} else {
			exportFilePath = buildExportPath();
			BufferedWriter out = null;

			try {
				FileWriter fstream = new FileWriter(exportFilePath);
				out = new BufferedWriter(fstream);
			} catch (Exception e) {
				// Failing to open the file ends the export here, before the flag reset or the
				// header.
				exportFilePath = "write error";
				showSnackbar(exportFilePath);
				return;
			}
			exportFailed = false;
			writeHeader(out);

			int routeType = 0;
			for (int i = 0; i < routeTypeIds.size(); i++) {
				routeType = routeTypeIds.get(i);
				userName = routeTypeNames.get(i);
				// Each route type gets its own rows and total, followed by a blank line; a type
				// with no rows adds only that blank line.
				writeRecords(routeType, out);
				if (exportFailed) {
					break;
				}
				try {
					out.newLine();
				} catch (IOException e) {
					// ignored
				}
			}
			// Closing flushes the buffered data, so a failure here also counts as a failed export.
			closeWriter(out);
			if (exportFailed) {
				exportFilePath = "write error";
			}
		}
		showSnackbar(exportFilePath);

	}

	private void writeHeader(BufferedWriter out) {
		String headPeriod = "";
		if (selectedTabId == R.id.tvDaily) {
			headPeriod = getString(R.string.daily);
		} else if (selectedTabId == R.id.tvWeek) {
			headPeriod = getString(R.string.weekly);
		} else if (selectedTabId == R.id.tvMonth) {
			headPeriod = getString(R.string.monthly);
		} else if (selectedTabId == R.id.tvYear) {
			headPeriod = getString(R.string.yearly);
		}

		try {
			StringBuilder sb = new StringBuilder(500);
			// The leading empty cell sits above the row index column, so the header has the same
			// ten columns as each record.
			sb.append(",")
					.append(headPeriod).append(",")
					.append(getString(R.string.type_routes)).append(",")
					.append(getString(R.string.hint_tracks)).append(",")
					.append(getString(R.string.distance)).append(",")
					.append(getString(R.string.distance_unit)).append(",")
					.append(getString(R.string.duration)).append(",")
					.append(getString(R.string.avg_speed)).append(",")
					.append(getString(R.string.max_speed)).append(",")
					.append(getString(R.string.speed_unit));

			out.write(sb.toString());
			out.newLine();
		} catch (IOException ex) {
			showSnackbar("write error");
		}

	}

	/**
	 * write statistics to file, one statistics record in a line, followed by the total.
	 */
	private void writeRecords(int routeType, BufferedWriter out) {

		ArrayList<HashMap<String, Object>> rows;

		// Uses the period field from the last loadRoutes rather than the tab, so the export
		// follows the list as loaded.
		rows = statDb.getStatsByPeriod(period, routeType, startTime, System.currentTimeMillis());

		if (rows.size() < 1) {
			return;
		}
		String date = "";
		int tracks;

		long duration;
		long sumDuration = 0;
		float distance;
		float sumDistance = 0;
		float speed;
		float maxSpeed;
		float topSpeed = 0;
		int sumTracks = 0;

		for (int i = 0; i < rows.size(); i++) {
			Map row = rows.get(i);
			tracks = (Integer) row.get("tracks");
			date = (String) row.get("yearMonth");
			duration = (Long) row.get("duration");
			sumTracks += tracks;
			sumDuration += duration;
			distance = (Float) row.get("distance");
			sumDistance += distance;
			maxSpeed = (Float) row.get("maxSpeed");
			if (maxSpeed > topSpeed) {
				topSpeed = maxSpeed;
			}
			// Average speed is distance * 3600 / duration, e.g. 5000 over 3600000 gives 5.0, and a
			// zero duration gives 0 instead of dividing by zero.
			speed = duration == 0 ? 0F : distance * 3600 / duration;

			StringBuilder sb = new StringBuilder(1000);
			// Numbers are quoted because DecimalFormat uses the default locale's decimal
			// separator, and a comma there would split the field.
			sb.append(i + 1)
					.append(",").append(date)
					.append(",").append(userName)
					.append(",").append(tracks)
					.append(",")
					.append("\"").append(formatDistanceValue(distance)).append("\",")
					.append(distanceUnitLabel)
					.append(",").append(HikingUtils.formatDurationHms(duration))
					.append(",")
					.append("\"").append(formatSpeedValue(speed)).append("\",")
					.append("\"").append(formatSpeedValue(maxSpeed)).append("\",")
					.append(speedUnitLabel);

			writeLine(out, sb.toString());
		}
		//--- write the sum values

		StringBuilder sb = new StringBuilder(1000);
		// The total row's average comes from the summed distance and duration rather than from the
		// row averages, and its max is the highest maxSpeed seen.
		sb.append(getString(R.string.total))
				.append(",").append("")
				.append(",").append(userName)
				.append(",").append(sumTracks)
				.append(",")
				.append("\"").append(formatDistanceValue(sumDistance)).append("\",")
				.append(distanceUnitLabel)
				.append(",").append(HikingUtils.formatDurationHms(sumDuration))
				.append(",")
				.append("\"").append(formatSpeedValue(sumDuration == 0 ? 0F : sumDistance * 3600 / sumDuration)).append("\",")
				.append("\"").append(formatSpeedValue(topSpeed)).append("\",")
				.append(speedUnitLabel);

		writeLine(out, sb.toString());

	}

	/**
	 * A failed write sets exportFailed, and exportCsv checks it after each route type.
	 */
	private void writeLine(BufferedWriter out, String record) {
		try {
			out.write(record);
			out.newLine();
		} catch (IOException ex) {
			exportFailed = true;
			showSnackbar("write error");
		}
	}

	private void closeWriter(BufferedWriter out) {
		try {
			out.close();
		} catch (IOException ex) {
			exportFailed = true;
			showSnackbar("write error");
		}
	}

	private void trackEvent(String event) {
		MobclickAgent.onEvent(this, event);
	}

	private void showSnackbar(String str) {
		Snackbar.make(findViewById(R.id.container), str, Snackbar.LENGTH_SHORT).show();
	}

	/**
	 * Speed unit "2" shows pace as 60 / speed with no unit factor, e.g. 5 gives "12.0min/km".
	 * Speeds below 0.0001 give an empty string to avoid a huge pace; other units multiply by
	 * unitFactor.
	 */
	final String formatSpeed(float speed) {
		if ("2".equals(speedUnit)) {
			// pace in min/km, converted from speed
			if (speed < 0.0001f) return "";
			double pace = 60 / speed;
			return oneDecimalFormat.format(pace) + speedUnitLabel;
		}
		return oneDecimalFormat.format(speed * unitFactor) + speedUnitLabel;
	}

	/**
	 * Same conversion as formatSpeed without the label, because the CSV puts the label in its own
	 * column.
	 */
	private String formatSpeedValue(float speed) {
		if ("2".equals(speedUnit)) {
			// pace in min/km, converted from speed
			if (speed < 0.0001f) return "";
			double pace = 60 / speed;
			return oneDecimalFormat.format(pace);
		}
		return oneDecimalFormat.format(speed * unitFactor);
	}

	String formatDuration(long duration) {
		return HikingUtils.formatDurationHms(duration);
	}

	/**
	 * returns the distance formatted in the selected unit, with the unit label
	 *
	 * @param distance meters (float)
	 */
	String formatDistance(float distance) {
		// Metric steps between whole metres, two decimals and one decimal, e.g. 850 gives "850m",
		// 1500 gives "1.50km" and 12345 gives "12.3km".
		if ("1".equals(distanceUnit)) {
			// metric
			if (distance < 1000) {
				return integerFormat.format(distance) + "m";
			} else if (distance < 10000) {
				return twoDecimalFormat.format(distance / 1000) + "km";
			} else {
				return oneDecimalFormat.format(distance / 1000) + "km";
			}
		} else if ("2".equals(distanceUnit)) {
			// imperial
			if (useYardsAndMiles) {
				// yards and miles
				if (distance < 1609.34f) {
					// display distance in yards
					return integerFormat.format(distance * 1.0936133f) + "yds";
				} else if (distance < 16093.4f) {
					return twoDecimalFormat.format(distance / 1000 * 0.621371f) + "mi";
				} else {
					return oneDecimalFormat.format(distance / 1000 * 0.621371f) + "mi";
				}
			} else {
				// only miles
				if (distance < 16093.4f) {
					return twoDecimalFormat.format(distance / 1000 * 0.621371f) + "mi";
				} else {
					return oneDecimalFormat.format(distance / 1000 * 0.621371f) + "mi";
				}
			}
		} else if ("3".equals(distanceUnit)) {
			// nautical miles, 1 nautical mile = 1.852 km
			if (distance < 18520.0f) {
				// The threshold of 18520 m equals 10 nautical miles, where the format drops to one
				// decimal.
				return twoDecimalFormat.format(distance / 1000 * 0.5399568f) + "nm";
			} else {
				return oneDecimalFormat.format(distance / 1000 * 0.5399568f) + "nm";
			}
		}

		// An unrecognised unit setting yields an empty string.
		return "";
	}

	private String formatDistanceValue(float distance) {
		if ("1".equals(distanceUnit)) {
			// Always two decimals, with no label or scaling step, because the CSV writes the unit
			// in its own column.
			return twoDecimalFormat.format(distance / 1000);

		} else if ("2".equals(distanceUnit)) {
			return twoDecimalFormat.format(distance / 1000 * 0.621371f);

		} else if ("3".equals(distanceUnit)) {
			return twoDecimalFormat.format(distance / 1000 * 0.5399568f);
		}

		return " ";
	}

	/**
	 * select a tab in statics UI
	 *
	 * @param viewId id of the tab view to select
	 */
	private void selectTab(int viewId) {
		// Choosing the current tab changes nothing here, but onClick still reloads the rows.
		if (selectedTabId != viewId) {
			findViewById(viewId).setSelected(true);
			findViewById(selectedTabId).setSelected(false);
			selectedTabId = viewId;
		}
	}

	final void loadRoutes() {
		period = "";
		// An unmatched tab id leaves period empty before the query.
		if (selectedTabId == R.id.tvDaily) {
			// load daily data
			period = "daily";
		} else if (selectedTabId == R.id.tvWeek) {
			// load week data
			period = "weekly";
		} else if (selectedTabId == R.id.tvMonth) {
			// load month data
			period = "monthly";
		} else if (selectedTabId == R.id.tvYear) {
			// load year data
			period = "yearly";
		}
		statRows = statDb.getStatsByPeriod(period, routeType, startTime, System.currentTimeMillis());

		// When the period has no rows, the details panel is hidden and the old adapter is left in
		// place.
		if (statRows.size() < 1) {
			showSnackbar("No route");
			detailsLayout.setVisibility(View.GONE);
			return;
		}
		detailsLayout.setVisibility(View.VISIBLE);

		statAdapter = new StatTimelineAdapter(this, statRows, period);
		statListView.setAdapter(statAdapter);

		// Posted instead of called directly so that the first-row click happens after the adapter
		// is set.
		handler.sendEmptyMessage(refreshWhat);
	}

	private void loadRouteTypes() {
		// Route types are taken from the same span as the statistics, from startTime to now.
		routeTypeIds = statDb.getRouteTypes(startTime, System.currentTimeMillis());
		// Only ids that get a name below stay, so spinner positions index this list.
		routeTypeIds.removeIf(routeTypeId -> routeTypeId < 1001);
		if (routeTypeIds.size() < 1) {
			showSnackbar("No Route Type.");
			detailsLayout.setVisibility(View.GONE);
			return;
		}
		String[] routeTypeMap = getResources().getStringArray(R.array.route_type_arrays);
		Log.d("ChinaHiking", " route type size:" + routeTypeMap.length);
		routeTypeNames = new ArrayList<>();
		for (int routeTypeId : routeTypeIds) {
			Log.d("ChinaHiking", " route type:" + routeTypeId);
			if (routeTypeId >= 1001) {
				// Names are looked up by offset from 1001, e.g. id 1003 gives the third entry of
				// route_type_arrays.
				routeTypeNames.add(routeTypeMap[routeTypeId - 1001]);
			}
		}

		detailsLayout.setVisibility(View.VISIBLE);
		ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, routeTypeNames);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		routeTypeSpinner.setAdapter(adapter);

		// The listener is set before setSelection(0) so that the first selection is seen.
		routeTypeSpinner.setOnItemSelectedListener(new StatDetailSpinnerListener(this));
		routeTypeSpinner.setSelection(0);
	}

	/**
	 * Must run before any formatting, because the labels and unitFactor come from here.
	 */
	private void loadUnitPrefs() {
		// load unit settings
		distanceUnit = HikingUtils.getDefaultPrefString(this, "pref_distance_unit", "1");
		speedUnit = HikingUtils.getDefaultPrefString(this, "pref_speed_unit", "1");
		useYardsAndMiles = HikingUtils.getDefaultPrefBoolean(this, "pref_yards_and_miles", false);
		Log.d("ChinaHiking", "RLA:DistanceUnitValue=" + distanceUnit + ", SpeedUnitValue=" + speedUnit);

		// Set units
		unitFactor = 1.0f;
		distanceUnitLabel = "km";
		if ("2".equals(distanceUnit)) {
			unitFactor = 0.621371f;
			distanceUnitLabel = "mi";
		} else if ("3".equals(distanceUnit)) {
			unitFactor = 0.5399568f;
			distanceUnitLabel = "nm";
		}
		speedUnitLabel = "km/h";
		// Pace takes priority over the distance unit. For example, distance "2" with speed "1"
		// gives unitFactor 0.621371 and "mi/h", while speed "2" gives "min/km" for any distance
		// unit.
		if ("2".equals(speedUnit)) {
			speedUnitLabel = "min/km";
		} else if ("2".equals(distanceUnit)) {
			speedUnitLabel = "mi/h";
		} else if ("3".equals(distanceUnit)) {
			speedUnitLabel = "knot";
		}
	}

	@Override
	public void onClick(View view) {
		int vid = view.getId();
		switch (vid) {
			case R.id.tvDaily:
				selectTab(R.id.tvDaily);
				loadRoutes();
				break;
			case R.id.tvWeek:
				selectTab(R.id.tvWeek);
				loadRoutes();
				break;
			case R.id.tvMonth:
				selectTab(R.id.tvMonth);
				loadRoutes();
				break;
			case R.id.tvYear:
				selectTab(R.id.tvYear);
				loadRoutes();
				break;
			case R.id.btnExport:
				exportCsv();
				break;
			default:
				break;
		}
	}

	/**
	 * Holds the activity weakly, so queued messages don't keep a destroyed activity alive, and it
	 * logs and drops messages once the activity has been collected.
	 */
	private static class WeakActivityHandler extends Handler {
		private final WeakReference<StatActivity2> activityRef;

		public WeakActivityHandler(StatActivity2 activity) {
			this.activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			StatActivity2 activity = activityRef.get();
			if (activity != null) {
				activity.handleStatMessage(msg);
			} else {
				Log.e("ChinaHiking", "stat2: WeakReference is GCed====" + msg.what);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		int itemId = menuItem.getItemId();
		switch (itemId) {
			// The toolbar's up arrow closes this screen, and the call still falls through to the
			// superclass.
			case android.R.id.home:
				Log.d("ChinaHiking", "Stat2:home pressed---");
				finish();
				break;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each resume is reported to the Umeng analytics agent as "resume_stat".
		trackEvent("resume_stat");
	}

}
