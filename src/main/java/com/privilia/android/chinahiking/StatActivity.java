/*
 * Shows totals of recorded hiking routes for a chosen date range and can export per-route detail
 * as a CSV file. A preset period or two typed dates feed loadStats, which turns the dates into
 * millisecond bounds, asks the database which route types have routes in that range and loads them
 * into a spinner, while updateStats fills the totals for one type. exportCsv writes a header, then
 * one section per route type through doWriteData, and the write helpers share the exportFailed
 * flag so that one failed write ends the export and changes its result message. Unit preferences
 * are read once in onCreate and decide how both the screen and the CSV show distances and speeds.
 */
package com.privilia.android.chinahiking;

import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

public class StatActivity extends AppCompatActivity implements View.OnClickListener {
    private LinearLayout llDetails;
    private EditText etFromTime;
    private EditText etToTime;
    private Spinner spRouteType;
    /**
     * View id of the period button now marked selected; selectPeriod compares against it and
     * clears its selected state when another button is chosen.
     */
    private int selectedPeriod;
    private SimpleDateFormat sdf;
    private DecimalFormat wholeNumberFormat;
    private DecimalFormat oneDecimalFormat;
    private DecimalFormat twoDecimalFormat;
    /**
     * Start of the query range in epoch milliseconds, set by loadStats from the from-date at local
     * midnight.
     */
    private long startTime;
    /**
     * End of the query range in epoch milliseconds, set by loadStats from the to-date at local
     * midnight.
     */
    private long endTime;
    /**
     * Route type ids found in the current range by loadStats; they fill the spinner and drive the
     * sections that exportCsv writes.
     */
    ArrayList<Integer> routeIds;
    private String[] routeTypeNames;
    /**
     * Trimmed date text from the last loadStats call, kept so exportCsv can build the file name.
     */
    private String fromTime;
    private String toTime;
    private TrackDatabase mDatabase;
    /**
     * Evaluated once when the class loads, not each time an export runs.
     */
    private static final String externalDir = Environment.getExternalStorageDirectory().toString();
    private static final String csvDirectory = externalDir + "/chinahiking/";
    private String distanceUnit;
    private String speedUnit;
    private String distanceUnitLabel;
    private String speedUnitLabel;
    private boolean yardsAndMiles;
    /**
     * Set by writeDataLine and closeBufferedWriter when a write fails; exportCsv clears it before
     * writing and checks it after each section.
     */
    private boolean exportFailed;
    /**
     * Multiplier from kilometres to the chosen distance unit, used by formatSpeed and
     * formatSpeedWithUnit to convert speeds; 1 for km, 0.621371 for miles, 0.5399568 for nautical
     * miles.
     */
    private float distanceFactor;

    /**
     * Turns a distance in metres into short display text in the chosen unit. Small distances use
     * whole metres or yards, mid-size ones two decimals and large ones one decimal. For example,
     * in unit "1" 800 gives "800m", 2500 gives "2.50km" and 15000 gives "15.0km". An unknown unit
     * gives an empty string.
     */
    private String formatDistance(float distance) {
        StringBuilder stringBuilder;
        String distanceString;
        if ("1".equals(distanceUnit)) {
            if (distance < 1000) {
                stringBuilder = new StringBuilder();
                stringBuilder.append(wholeNumberFormat.format(distance));
                stringBuilder.append("m");
                distanceString = stringBuilder.toString();
            } else {
                stringBuilder = new StringBuilder();
                stringBuilder.append(distance < 10000 ? twoDecimalFormat.format(distance / 1000) : oneDecimalFormat.format(distance / 1000));
                stringBuilder.append("km");
                distanceString = stringBuilder.toString();
            }
        } else if ("2".equals(distanceUnit)) {
            if (yardsAndMiles) {
                // Yards are used only below one mile; 800 m becomes 800 × 1.0936133 ≈ 874.9, shown
                // as "875yds".
                if (distance < 1609.34F) {
                    stringBuilder = new StringBuilder();
                    stringBuilder.append(wholeNumberFormat.format(distance * 1.0936133F));
                    stringBuilder.append("yds");
                    distanceString = stringBuilder.toString();
                } else {
                    stringBuilder = new StringBuilder();
                    // The switch to one decimal happens at 16093.4 m, which is ten miles, matching
                    // the ten-kilometre switch in the metric branch.
                    stringBuilder.append(distance < 16093.4F ? twoDecimalFormat.format(distance / 1000 * 0.621371F) : oneDecimalFormat.format(distance / 1000 * 0.621371F));
                    stringBuilder.append("mi");
                    distanceString = stringBuilder.toString();
                }
            } else {
                stringBuilder = new StringBuilder();
                stringBuilder.append(distance < 16093.4F ? twoDecimalFormat.format(distance / 1000 * 0.621371F) : oneDecimalFormat.format(distance / 1000 * 0.621371F));
                stringBuilder.append("mi");
                distanceString = stringBuilder.toString();
            }
        } else if ("3".equals(distanceUnit)) {
            stringBuilder = new StringBuilder();
            // 18520 m is ten nautical miles, so the precision switch falls at the same number of
            // units as in the other branches.
            stringBuilder.append(distance < 18520 ? twoDecimalFormat.format(distance / 1000 * 0.5399568F) : oneDecimalFormat.format(distance / 1000 * 0.5399568F));
            stringBuilder.append("nm");
            distanceString = stringBuilder.toString();
        } else {
            distanceString = "";
        }
        return distanceString;
    }

    private String formatDuration(long duration) {
        return HikingUtils.formatDurationHms(duration);
    }

    /**
     * Builds the export path from the app name and the two date strings. mkdir creates only the
     * last directory level, and its result is not checked, so a failure here shows up only when
     * the FileWriter is opened.
     */
    private String getCsvFile(String fromTime, String toTime) {
        File directory = new File(csvDirectory);
        if (!directory.exists()) {
            directory.mkdir();
        }
        return csvDirectory + getString(R.string.app_name) + "_" + fromTime + "_" + toTime + ".csv";
    }

    /**
     * Writes one CSV section for a route type: a title row, one row per route in the range and a
     * totals row, each with the same eleven columns as the header. A type with no routes in the
     * range writes nothing, not even its title.
     */
    private void doWriteData(int routeTypeId, BufferedWriter writer) {
        ArrayList<Map<String, Object>> routeList = mDatabase.getRouteListByType(routeTypeId, startTime, endTime);
        if (routeList.size() < 1) {
            return;
        }
        // Title row: the type name in the first cell and ten empty cells so the row has as many
        // columns as the header. routeTypeNames is indexed by the type id, so ids must fall within
        // the route type array.
        writeDataLine(writer, new StringBuilder(1000)
                .append(routeTypeNames[routeTypeId])
                .append(",")
                .append("")
                .append(",")
                .append("")
                .append(",")
                .append("")
                .append(",")
                .append("")
                .append(",")
                .append("")
                .append(",")
                .append("")
                .append(",")
                .append("")
                .append(",")
                .append("")
                .append(",")
                .append("")
                .append(",")
                .append("")
                .toString());
        int i = 0;
        long longDuration = 0;
        float totalDistance = 0F;
        float maxSpeed = 0F;
        while (i < routeList.size()) {
            Map<String, Object> routeMap = routeList.get(i);
            // The casts assume the database map holds a Long for duration and times and a Float
            // for distance and speeds; another boxed type would throw ClassCastException.
            long duration = (long) routeMap.get("duration");
            longDuration = longDuration + duration;
            float distance = (float) routeMap.get("distance");
            totalDistance = totalDistance + distance;
            float maxSpeedValue = (float) routeMap.get("maxSpeed");
            if (maxSpeedValue > maxSpeed) {
                maxSpeed = maxSpeedValue;
            }
            // The substring offsets below treat the first ten characters as the date and
            // characters 11 to 18 as the time of day.
            String beginTime = HikingUtils.formatTimestamp((long) routeMap.get("beginTime"), 19);
            String endTime = HikingUtils.formatTimestamp((long) routeMap.get("endTime"), 19);
            // Same day: only the time part of the end is written
            if (beginTime.substring(0, 10).equals(endTime.substring(0, 10))) {
                endTime = endTime.substring(11, 19);
            }
            // The route name, distance and speeds are wrapped in double quotes so that a comma
            // inside them, such as a decimal comma from the default locale, does not split the
            // cell.
            writeDataLine(writer, new StringBuilder(1000)
                    .append(i + 1)
                    .append(",")
                    .append(beginTime.substring(0, 10))
                    .append(",")
                    .append(beginTime.substring(11, 19))
                    .append(",")
                    .append(endTime)
                    .append(",")
                    .append("\"")
                    .append(routeMap.get("routeName"))
                    .append("\",")
                    .append(HikingUtils.formatDurationHms(duration))
                    .append(",")
                    .append("\"")
                    .append(formatDistanceValue(distance))
                    .append("\",")
                    .append(distanceUnitLabel)
                    .append(",")
                    .append("\"")
                    .append(formatSpeed((float) routeMap.get("averageSpeed")))
                    .append("\",")
                    .append("\"")
                    .append(formatSpeed(maxSpeedValue))
                    .append("\",")
                    .append(speedUnitLabel)
                    .toString());
            i++;
        }
        // Totals row: average speed is total distance over total time rather than a mean of the
        // per-route averages. With distance in metres and duration in milliseconds, 5000 m over
        // 3,600,000 ms gives 5000 × 3600 / 3600000 = 5 km/h. Zero total time gives 0 instead of
        // dividing by zero.
        writeDataLine(writer, new StringBuilder(1000)
                .append(getString(R.string.total))
                .append(",")
                .append("")
                .append(",")
                .append("")
                .append(",")
                .append("")
                .append(",")
                .append("")
                .append(",")
                .append(HikingUtils.formatDurationHms(longDuration))
                .append(",")
                .append("\"")
                .append(formatDistanceValue(totalDistance))
                .append("\",")
                .append(distanceUnitLabel)
                .append(",")
                .append("\"")
                .append(formatSpeed(longDuration == 0 ? 0F : totalDistance * 3600 / longDuration))
                .append("\",")
                .append("\"")
                .append(formatSpeed(maxSpeed))
                .append("\",")
                .append(speedUnitLabel)
                .toString());
    }

    /**
     * Opens the date picker seeded with the field's current text; the picker is handed the
     * EditText so it can write the chosen date back into it.
     */
    private void showDatePickerFragment(EditText editText, String dateString) {
        DatePickerFragment datePickerFragment = DatePickerFragment.newInstance(dateString);
        datePickerFragment.setDateField(editText);
        datePickerFragment.show(getSupportFragmentManager(), "datePicker");
    }

    /**
     * Closing also flushes buffered lines, so a failure here counts as a failed export.
     */
    private void closeBufferedWriter(BufferedWriter writer) {
        try {
            writer.close();
        } catch (IOException e) {
            exportFailed = true;
            showMessage("write error");
        }
    }

    /**
     * Writes one CSV row with the platform line separator. On failure it only sets exportFailed
     * and shows a message; the caller decides whether to stop.
     */
    private void writeDataLine(BufferedWriter writer, String data) {
        try {
            writer.write(data);
            writer.newLine();
        } catch (IOException e) {
            exportFailed = true;
            showMessage("write error");
        }
    }

    private void logEvent(String event) {
        MobclickAgent.onEvent(this, event);
    }

    /**
     * Distance for the CSV: always two decimals in the chosen unit, without a unit suffix, since
     * the unit has its own column. An unknown unit gives a single space.
     */
    private String formatDistanceValue(float distance) {
        String distanceString = " ";
        if ("1".equals(distanceUnit)) {
            distanceString = twoDecimalFormat.format(distance / 1000);
        } else if ("2".equals(distanceUnit)) {
            distanceString = twoDecimalFormat.format(distance / 1000 * 0.621371F);
        } else if ("3".equals(distanceUnit)) {
            distanceString = twoDecimalFormat.format(distance / 1000 * 0.5399568F);
        }
        return distanceString;
    }

    /**
     * Writes the column titles; the ten commas give eleven columns, which every row from
     * doWriteData matches.
     */
    private void writeHeader(BufferedWriter writer) {
        try {
            writer.write(new StringBuilder(500)
                    .append("")
                    .append(",")
                    .append(getString(R.string.date))
                    .append(",")
                    .append(getString(R.string.from))
                    .append(",")
                    .append(getString(R.string.to2))
                    .append(",")
                    .append(getString(R.string.route_name))
                    .append(",")
                    .append(getString(R.string.duration))
                    .append(",")
                    .append(getString(R.string.distance))
                    .append(",")
                    .append(getString(R.string.distance_unit))
                    .append(",")
                    .append(getString(R.string.avg_speed))
                    .append(",")
                    .append(getString(R.string.max_speed))
                    .append(",")
                    .append(getString(R.string.speed_unit))
                    .toString());
            writer.newLine();
        } catch (IOException e) {
            showMessage("write error");
        }
    }

    private void showMessage(String msg) {
        Snackbar.make(findViewById(R.id.container), msg, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Speed text with its unit label. Speeds are taken as km/h: in pace mode ("2") the value is 60
     * / speed minutes per km, so 5 km/h gives "12.0min/km". Speeds below 0.0001 give an empty
     * string rather than a huge pace. Other modes scale by distanceFactor, so 10 km/h in miles
     * gives "6.2mi/h".
     */
    private String formatSpeedWithUnit(float speed) {
        StringBuilder stringBuilder;
        if ("2".equals(speedUnit)) {
            if (speed < 0.0001F) {
                return "";
            }
            stringBuilder = new StringBuilder();
            stringBuilder.append(oneDecimalFormat.format(60 / speed));
            stringBuilder.append(speedUnitLabel);
            return stringBuilder.toString();
        } else {
            stringBuilder = new StringBuilder();
            stringBuilder.append(oneDecimalFormat.format(speed * distanceFactor));
            stringBuilder.append(speedUnitLabel);
            return stringBuilder.toString();
        }
    }

    /**
     * Same conversion as formatSpeedWithUnit but without the label, because the CSV has a separate
     * unit column.
     */
    private String formatSpeed(float speed) {
        if ("2".equals(speedUnit)) {
            if (speed < 0.0001F) {
                return "";
            }
            return oneDecimalFormat.format(60 / speed);
        } else {
            return oneDecimalFormat.format(speed * distanceFactor);
        }
    }

    /**
     * Moves the selected state from the old period button to the new one. Choosing the same button
     * again only updates the visibility of the custom date panel, which shows only for
     * tvAllOthers.
     */
    private void selectPeriod(int periodId) {
        if (selectedPeriod != periodId) {
            findViewById(periodId).setSelected(true);
            findViewById(selectedPeriod).setSelected(false);
            selectedPeriod = periodId;
        }
        findViewById(R.id.rlPeriod).setVisibility(periodId == R.id.tvAllOthers ? View.VISIBLE : View.GONE);
    }

    /**
     * Fills the four summary views with totals for one route type over the current range. Nothing
     * in this class calls it, so startTime and endTime must already be set by loadStats when it
     * runs. Zero total time shows "0.0" with the label instead of dividing by zero.
     */
    final void updateStats(int routeTypeId) {
        Map<String, Object> total = mDatabase.getRouteTotals(routeTypeId, startTime, endTime);
        float totalDistance = (float) total.get("distance");
        float maxSpeedValue = (float) total.get("maxSpeed");
        long totalTime = (long) total.get("duration");
        ((TextView) findViewById(R.id.tvDistance)).setText(formatDistance(totalDistance));
        ((TextView) findViewById(R.id.tvTotalTime)).setText(formatDuration(totalTime));
        ((TextView) findViewById(R.id.tvMaxSpeed)).setText(formatSpeedWithUnit(maxSpeedValue));
        ((TextView) findViewById(R.id.tvAvgSpeed)).setText(totalTime == 0 ? "0.0" + speedUnitLabel : formatSpeedWithUnit(totalDistance * 3600 / totalTime));
    }

    /**
     * If the last loadStats found no route types, this reports "No Data" and creates no file.
     * Otherwise the shown message is the written file path on success or "write error" on any
     * failure.
     */
    private void exportCsv() {
        String exportResult;
        if (routeIds.size() < 1) {
            exportResult = "No Data";
        } else {
            String exportFile = getCsvFile(fromTime, toTime);
            BufferedWriter writer;
            try {
                FileWriter fstr = new FileWriter(exportFile);
                writer = new BufferedWriter(fstr);
            } catch (Exception e) {
                exportResult = "write error";
                showMessage(exportResult);
                return;
            }
            // A failed line stops the export, which then reports "write error" instead of the path.
            exportFailed = false;
            writeHeader(writer);
            // A blank line separates each route type section from the next.
            for (int routeType : routeIds) {
                doWriteData(routeType, writer);
                if (exportFailed) {
                    break;
                }
                try {
                    writer.newLine();
                } catch (IOException e) {
                }
            }
            closeBufferedWriter(writer);
            exportResult = exportFailed ? "write error" : exportFile;
        }
        showMessage(exportResult);
    }

    /**
     * Reads both date fields, checks them, sets the millisecond range and lists the route types in
     * it. The detail panel is hidden first so stale results do not stay visible when the dates are
     * rejected or no data is found.
     */
    private void loadStats() {
        llDetails.setVisibility(View.GONE);
        String fromDate = ((EditText) findViewById(R.id.etFromtime)).getText().toString().trim();
        String toDate = ((EditText) findViewById(R.id.etTotime)).getText().toString().trim();
        fromTime = fromDate;
        toTime = toDate;
        // String comparison works as date order because the fields hold zero-padded yyyy-MM-dd
        // text. Equal dates are rejected too, so the range always spans at least one whole day.
        if ("".equals(fromDate) || "".equals(toDate) || fromDate.compareTo(toDate) >= 0) {
            showMessage("date error");
            return;
        }
        // Timestamp.valueOf needs the yyyy-MM-dd hh:mm:ss[.f...] form and throws
        // IllegalArgumentException otherwise. The one nanosecond does not reach getTime's
        // milliseconds, so the result is local midnight at the start of that date.
        startTime = Timestamp.valueOf(fromDate + " 00:00:00.000000001").getTime();
        endTime = Timestamp.valueOf(toDate + " 00:00:00.000000001").getTime();
        routeIds = mDatabase.getRouteTypes(startTime, endTime);
        for (Integer routeTypeId : routeIds) {
            routeTypeId.intValue();
        }
        if (routeIds.size() < 1) {
            showMessage("No Data");
            return;
        }
        llDetails.setVisibility(View.VISIBLE);
        // The adapter shows each route type id as its Integer text. Selecting the first item lets
        // the listener react to the new list.
        ArrayAdapter<Integer> routeTypeAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, routeIds);
        routeTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spRouteType.setAdapter(routeTypeAdapter);
        spRouteType.setOnItemSelectedListener(new StatYearSpinnerListener(this));
        spRouteType.setSelection(0);
    }

    /**
     * First day of the current month as yyyy-MM-dd; the time of day is dropped by the format.
     */
    private String monthStart() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return sdf.format(calendar.getTime());
    }

    private String weekStart() {
        Calendar calendar = Calendar.getInstance();
        // Steps back to the most recent Calendar.SUNDAY, or stays on today if it is Sunday,
        // whatever the first day of the week is in the default locale.
        calendar.add(Calendar.DAY_OF_MONTH, Calendar.SUNDAY - calendar.get(Calendar.DAY_OF_WEEK));
        return sdf.format(calendar.getTime());
    }

    /**
     * January 1 of the current year, as yyyy-MM-dd.
     */
    private String yearStart() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.MONTH, 0);
        return sdf.format(calendar.getTime());
    }

    /**
     * The day after today. As the end date it makes the range run up to tomorrow's midnight, so
     * today's routes are included.
     */
    private String tomorrow() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        return sdf.format(calendar.getTime());
    }

    /**
     * Reads the unit preferences and derives the conversion factor and labels that the formatting
     * helpers rely on. Distance unit "1" is the default, giving km and km/h.
     */
    private void loadPreferences() {
        distanceUnit = HikingUtils.getDefaultPrefString(this, "pref_distance_unit", "1");
        speedUnit = HikingUtils.getDefaultPrefString(this, "pref_speed_unit", "1");
        yardsAndMiles = HikingUtils.getDefaultPrefBoolean(this, "pref_yards_and_miles", false);
        Log.d("ChinaHiking", "RLA:DistanceUnitValue=" + distanceUnit + ", SpeedUnitValue=" + speedUnit);
        distanceFactor = 1;
        distanceUnitLabel = "km";
        if ("2".equals(distanceUnit)) {
            distanceFactor = 0.621371F;
            distanceUnitLabel = "mi";
        } else if ("3".equals(distanceUnit)) {
            distanceFactor = 0.5399568F;
            distanceUnitLabel = "nm";
        }
        speedUnitLabel = "km/h";
        // Pace mode takes priority: its label stays min/km whatever the distance unit, and
        // formatSpeed ignores distanceFactor in that mode.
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
        // Preset periods fill both dates and reload at once. The custom period only shows the date
        // panel and hides the details, leaving the reload to btnStat.
        switch (view.getId()) {
            case R.id.tvWeek:
                selectPeriod(R.id.tvWeek);
                etFromTime.setText(weekStart());
                etToTime.setText(tomorrow());
                loadStats();
                break;
            case R.id.tvMonth:
                selectPeriod(R.id.tvMonth);
                etFromTime.setText(monthStart());
                etToTime.setText(tomorrow());
                loadStats();
                break;
            case R.id.tvYear:
                selectPeriod(R.id.tvYear);
                etFromTime.setText(yearStart());
                etToTime.setText(tomorrow());
                loadStats();
                break;
            case R.id.tvAllOthers:
                selectPeriod(R.id.tvAllOthers);
                findViewById(R.id.rlPeriod).setVisibility(View.VISIBLE);
                llDetails.setVisibility(View.GONE);
                break;
            case R.id.etFromtime:
                showDatePickerFragment(etFromTime, etFromTime.getText().toString());
                break;
            case R.id.etTotime:
                Log.d("ChinaHiking", "to time clicked---");
                showDatePickerFragment(etToTime, etToTime.getText().toString());
                break;
            case R.id.btnStat:
                loadStats();
                break;
            case R.id.btnExport:
                exportCsv();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters below: the database, views, number formats and unit preferences must all
        // be ready before the final loadStats, which uses each of them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stat);

        // Colours the status bar on Lollipop and later, where setStatusBarColor exists; it needs
        // translucency cleared and system bar background drawing turned on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(this.getResources().getColor(R.color.statusbar_background));
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mDatabase = new TrackDatabase(this);
        mDatabase.open();

        llDetails = findViewById(R.id.llDetails);
        etFromTime = findViewById(R.id.etFromtime);
        etToTime = findViewById(R.id.etTotime);
        spRouteType = findViewById(R.id.spRouteType);
        llDetails.setVisibility(View.GONE);

        findViewById(R.id.tvWeek).setOnClickListener(this);
        findViewById(R.id.tvMonth).setOnClickListener(this);
        findViewById(R.id.tvYear).setOnClickListener(this);
        findViewById(R.id.tvAllOthers).setOnClickListener(this);
        etFromTime.setOnClickListener(this);
        etToTime.setOnClickListener(this);
        findViewById(R.id.btnStat).setOnClickListener(this);
        findViewById(R.id.btnExport).setOnClickListener(this);

        sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        wholeNumberFormat = new DecimalFormat("##0");
        oneDecimalFormat = new DecimalFormat("##0.0");
        twoDecimalFormat = new DecimalFormat("##0.00");

        routeTypeNames = getResources().getStringArray(R.array.route_type_arrays);
        loadPreferences();

        // Starts on the week preset so the first screen shows this week's totals without any user
        // input.
        selectedPeriod = R.id.tvWeek;
        findViewById(R.id.tvWeek).setSelected(true);
        findViewById(R.id.rlPeriod).setVisibility(View.GONE);
        etFromTime.setText(weekStart());
        etToTime.setText(tomorrow());

        loadStats();
    }

    @Override
    public void onDestroy() {
        // Closes the database that onCreate opened; the null check covers onCreate failing before
        // it was assigned.
        super.onDestroy();
        if (mDatabase != null) {
            mDatabase.closeDatabase();
        }
    }

    @Override
    public void onResume() {
        // Records an analytics event each time the screen comes to the foreground, not only when
        // it is first created.
        super.onResume();
        logEvent("resume_stat");
    }
}
