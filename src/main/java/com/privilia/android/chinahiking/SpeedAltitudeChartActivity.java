/*
 * Shows a route's speed and altitude against clock time in one MPAndroidChart line chart, with
 * speed on the left axis and altitude on the right. onCreate reads the route's start and end times
 * from the intent and the unit preferences, and onStart opens TrackDatabase. Each onResume calls
 * setupChart, which loads rows through loadChartData and then sizes both axes from the maxima that
 * load has just computed; onStop closes the database. loadChartData resamples the rows onto an
 * even time grid, converts speed to the chosen unit and scales altitude, and builds two data sets
 * that share one list of hh:mm labels. A banner ad is loaded when HikingUtils.isPaidNoAds returns
 * false and is hidden in landscape.
 */
package com.privilia.android.chinahiking;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.umeng.analytics.MobclickAgent;

import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Displays the speed and the altitude of a route over time in one line chart.
 */
public class SpeedAltitudeChartActivity extends AppCompatActivity implements
OnChartValueSelectedListener {

	/**
	 * Start and end times of the route in milliseconds, taken from the intent; onCreate calls
	 * finish() when the array doesn't hold exactly two values.
	 */
	private long[] routeTime;
	/**
	 * Set once in onCreate and read again by onConfigurationChanged, onPause and onResume to
	 * decide whether the banner is shown, paused or resumed.
	 */
	private boolean adEnabled;
	
	private String distanceUnitCode;
	private String speedUnitCode;
	
	/**
	 * Multiplier from kilometres to the chosen distance unit, applied to km/h speeds by
	 * convertSpeed; it is 1 for kilometres.
	 */
	private float distanceFactor; 
	/**
	 * Multiplier from metres to the chosen altitude unit: 1 for metres, 3.28084 for feet.
	 */
	private float altitudeFactor; 
	
	/**
	 * Largest converted speed and altitude from the last loadChartData that found rows; setupChart
	 * sizes the y-axes from them, so they must be filled before the axes are set.
	 */
	private float maxSpeed;
	private float maxAltitude; 
	
	private String distanceUnitLabel;
	private String speedUnitLabel;
	private String altitudeUnitLabel;
	private DecimalFormat decimalFormat;
	
	private AdView adView;
	
	/**
	 * Opened in onStart and closed in onStop; setupChart, run from onResume, reads through it
	 * between those two calls.
	 */
	private TrackDatabase dbHelper;
	private LineChart chart;

	/**
	 * Scales a stored altitude by the unit factor, e.g. 1200 m with the feet factor gives about
	 * 3937 ft.
	 */
	private float scaleAltitude(float altitude) {
		return altitude * altitudeFactor;
	}
	
	/**
	 * 将分析的数据放到曲线图中
	 * @param timePeriod start and end time of the route
	 */
	private void loadChartData(long[] timePeriod) {
		// Column 0 is speed, column 1 the time in milliseconds and column 2 altitude, as read
		// below.
		Cursor cursor = dbHelper.querySpeedAndAltitude(timePeriod[0], timePeriod[1]);
		
		// With no rows only a toast is shown, and the chart and the maximum fields keep their
		// earlier state.
		if(cursor==null || cursor.getCount() == 0) {
			if(cursor != null)
				cursor.close();
			ToastUtil.showToast(getApplicationContext(), R.string.no_speed, Toast.LENGTH_SHORT);
		}
		else {
			// All three lists grow together, one label plus one speed entry and one altitude entry
			// per grid slot, so index i names the same slot in each.
			ArrayList<String> xVals = new ArrayList<String>(); // x-axis time
			ArrayList<Entry> yVals = new ArrayList<Entry>();
			ArrayList<Entry> yVals2 = new ArrayList<Entry>();
			
			float preSpeed = 0; // km/h
			maxAltitude = 0;
			maxSpeed = 0; // km/h
			float minSpeed = 5000;
			long preTime = 0;
			float preAltitude = 0;
			float minAltitude = 100000; // cannot be found in China
			long curLabelTime = 0;
			
			float curSpeed;
			long curTime;
			float curAltitude;
			
			int i = 0;
			
			// get average time interval
			int interval = cursor.getCount(); 
			// Average spacing of the rows in milliseconds, used as the grid step: a one-hour route
			// of 3,600,000 ms with 720 rows gives 5000 ms.
			interval = (int) (timePeriod[1] - timePeriod[0]) / interval; // milliseconds
			while(cursor.moveToNext()) {
				curSpeed = cursor.getFloat(0);
				// Readings below -9998 are treated as missing; on the first row the previous value
				// is still 0, so a missing first speed plots as 0.
				if (curSpeed < -9998)
					curSpeed = preSpeed; // in case handset has no speed
				else
					curSpeed = convertSpeed(curSpeed*3.6f);
				curTime = cursor.getLong(1);
				curAltitude = cursor.getFloat(2);
				if(curAltitude < -9998)
					curAltitude = preAltitude; // in case handset has no altitude
				else
					curAltitude = scaleAltitude(curAltitude);
				
				// The maxima take every row into account, including rows that add no point below.
				if(curSpeed > maxSpeed)
					maxSpeed = curSpeed;
				if(curSpeed < minSpeed)
					minSpeed = curSpeed;	
				
				if(curAltitude > maxAltitude)
					maxAltitude = curAltitude;
				if(curAltitude < minAltitude)
					minAltitude = curAltitude;
				
				// A row gets its own point only when it is the first row or lands exactly one
				// interval after the last labelled slot; a closer row adds no point, though it
				// still becomes the previous row for the next gap.
				if(i == 0 || curLabelTime + interval == curTime) {
					// Timestamp.toString gives yyyy-mm-dd hh:mm:ss.fffffffff in the default time
					// zone, so characters 11 to 15 are the hh:mm label.
					xVals.add(new Timestamp(curTime).toString().substring(11, 16));
					yVals.add(new Entry(curSpeed, i));
					yVals2.add(new Entry(curAltitude, i));
					i++;
					curLabelTime = curTime;
				}
				else if(curLabelTime + interval < curTime) {
					// fill the gap with points at every interval
					long tempTime = 0;
					// Slots are added every interval after the last labelled one and stop before
					// curTime, so the current row adds no point of its own here; with interval
					// 5000, a last label at 10000 and curTime 27000, slots 15000, 20000 and 25000
					// are added.
					while(true) {
						tempTime = curLabelTime + interval;
						if(tempTime >= curTime)
							break;
						xVals.add(new Timestamp(tempTime).toString().substring(11, 16));
						// The previous row's values are used when the slot is nearer to
						// preTime than to curTime. For example, with preTime 1000 and curTime
						// 12000, the slot at 5000 compares 4000 with 7000 and takes the previous
						// values.
						if (tempTime - preTime 
								< curTime - tempTime) {
							yVals.add(new Entry(preSpeed, i));
							yVals2.add(new Entry(preAltitude, i));
						}	
						else {
							yVals.add(new Entry(curSpeed, i));
							yVals2.add(new Entry(curAltitude, i));
						}
						
						i++;
						curLabelTime = tempTime;
					}
				}
				
				// The current row becomes the previous one whether or not it added a point, so
				// later missing readings repeat its converted values.
				preSpeed = curSpeed;
				preTime = curTime;
				preAltitude = curAltitude;
			} // while of cursor
			
			cursor.close();
			// add speed to chart 
			LineDataSet set1 = new LineDataSet(yVals,
					String.format(getString(R.string.speed_axis_hint), speedUnitLabel));
			// Speed is bound to the left axis and altitude to the right, matching the colours and
			// ranges set on those axes in setupChart.
			set1.setAxisDependency(YAxis.AxisDependency.LEFT);
			set1.setColor(ColorTemplate.getHoloBlue());
			set1.setCircleColor(ColorTemplate.getHoloBlue());
			set1.setCircleRadius(1.5f);
			set1.setLineWidth(2f);
			set1.setFillAlpha(65);
			set1.setFillColor(ColorTemplate.getHoloBlue());
			set1.setHighLightColor(Color.rgb(244, 117, 117));
			set1.setDrawCircleHole(false);
			
			// add altitude to chart        
	        LineDataSet set2 = new LineDataSet(yVals2, 
	        		String.format(getString(R.string.altitude_axis_hint), altitudeUnitLabel));
	        set2.setAxisDependency(YAxis.AxisDependency.RIGHT);
	        set2.setColor(Color.RED);
	        set2.setCircleColor(Color.RED);
	        set2.setCircleRadius(1.5f);
	        set2.setLineWidth(2f);
	        set2.setFillAlpha(65);
	        set2.setFillColor(Color.RED);
	        set2.setDrawCircleHole(false);
	        set2.setHighLightColor(Color.rgb(244, 117, 117));
	        
	        ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
	        dataSets.add(set1); // add the datasets
	        dataSets.add(set2);

	        // create a data object with the datasets
	        LineData data = new LineData(xVals, dataSets);
	        
	        data.setValueTextColor(Color.WHITE);
	        data.setValueTextSize(9f);

	        // set data to chart
	        chart.setData(data);
		} // end of else
	} // end of loadChartData
	
	/**
	 * Takes km/h and returns it in the chosen speed unit; any code other than "2" scales by
	 * distanceFactor, e.g. 10 km/h with miles gives 6.21371 mph.
	 */
	private float convertSpeed(float speed) {
		// Pace stays per kilometre whatever distance unit is chosen. For example, 12 km/h becomes
		// 60 / 12 = 5 min/km. A speed of 0 stays 0.
		if("2".equals(speedUnitCode)) { // minutes per kilometer
			if(speed > 0)
				speed = 60f / speed;
		}
		else {
			speed *= distanceFactor;
		}
		
		return speed;
	}
	
	/**
	 * 设置图表的格式，X轴、Y轴的属性等
	 */
	private void setupChart() {
		chart.setDescription("");
		chart.setNoDataTextDescription("You need to provide data for the chart.");

		// enable value highlighting
		chart.setTouchEnabled(true);
		
		//  enable scaling and dragging
		chart.setDragDecelerationFrictionCoef(0.9f);
		chart.setDragEnabled(true);
		chart.setScaleEnabled(true);
		chart.setDrawGridBackground(false);
		chart.setHighlightPerDragEnabled(true);

		// if disabled, scaling can be done on x- and y-axis separately
		chart.setPinchZoom(true); 
		chart.setBackgroundColor(Color.LTGRAY);

		XAxis xAxis = chart.getXAxis();

		// Data is loaded before the axes are configured because the y-axis maxima below use
		// maxSpeed and maxAltitude from this call; it runs on every resume and reloads from the
		// database.
		loadChartData(routeTime);
		chart.animateX(1500);

		// The font is read from the assets on each call and shared by the legend and the three
		// axes.
		Typeface tf = Typeface.createFromAsset(getAssets(), "OpenSans-Regular.ttf");

		Legend l = chart.getLegend();
		l.setForm(Legend.LegendForm.CIRCLE);
		l.setTypeface(tf);
		l.setTextSize(11f);
		l.setTextColor(Color.BLACK);
		l.setPosition(Legend.LegendPosition.BELOW_CHART_LEFT);

		xAxis.setTypeface(tf);
		xAxis.setTextSize(12f);
		xAxis.setTextColor(Color.BLACK);
		xAxis.setDrawGridLines(false);
		xAxis.setDrawAxisLine(false);
		xAxis.setSpaceBetweenLabels(1);
		xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

		YAxis leftAxis = chart.getAxisLeft();
		leftAxis.setTypeface(tf);
		leftAxis.setTextColor(ColorTemplate.getHoloBlue());
		// The speed axis spans 0 to 1.9 times the top speed, e.g. a 6 km/h maximum gives 11.4; if
		// nothing has loaded yet, maxSpeed is still 0.
		leftAxis.setAxisMaxValue(maxSpeed * 1.9f);
		leftAxis.setAxisMinValue(0);
		leftAxis.setDrawGridLines(true);

		YAxis rightAxis = chart.getAxisRight();
		rightAxis.setTypeface(tf);
		rightAxis.setTextColor(Color.RED);
		// The altitude axis spans 0 to 1.1 times the highest altitude, e.g. 1500 m gives 1650.
		rightAxis.setAxisMaxValue(maxAltitude * 1.1f);
		rightAxis.setAxisMinValue(0);
		rightAxis.setDrawGridLines(false);
		rightAxis.setDrawZeroLine(false); // not draw the 0 line, which is conflict with left

	}
	
	/**
	 * Load the chosen units from Settings
	 */
	private void loadUnitSettings() {
		// Both preferences are read as strings with "1" as the default; any value other than "2"
		// or "3" keeps kilometres and metres.
		distanceUnitCode = HikingUtils.getDefaultPrefString(this, 
				"pref_distance_unit", "1");
		speedUnitCode = HikingUtils.getDefaultPrefString(this, 
				"pref_speed_unit", "1");
		
		Log.d("ChinaHiking", "RLA:DistanceUnitValue=" + distanceUnitCode + ", SpeedUnitValue=" + speedUnitCode);
		
		// 计算转换速度需要的基本因素
		distanceFactor = 1;
		altitudeFactor = 1;
		distanceUnitLabel = "km";
		altitudeUnitLabel = "m";
		// Miles and nautical miles both switch altitude to feet.
		if("2".equals(distanceUnitCode)) { // miles
			distanceFactor = 0.621371f;
			altitudeFactor = 3.28084f;
			distanceUnitLabel = "mi";
			altitudeUnitLabel = "ft";
		}
		else if("3".equals(distanceUnitCode)) { // nautical miles
			distanceFactor = 0.5399568f;
			altitudeFactor = 3.28084f;
			distanceUnitLabel = "nm";
			altitudeUnitLabel = "ft";
		}
		
		speedUnitLabel = "km/h";
		// Pace takes priority: with speed code "2" the label is min/km whatever distance unit is
		// set, matching convertSpeed, which then ignores distanceFactor.
		if("2".equals(speedUnitCode)) { // minutes per kilometer
			speedUnitLabel = "min/km";
		}
		else if("2".equals(distanceUnitCode)) { // miles
			speedUnitLabel = "mph";
		}
		else if("3".equals(distanceUnitCode)) { // nautical miles
			speedUnitLabel = "knot";
		}
		
		decimalFormat = new DecimalFormat("##0.0");
	}
   
	public void trackEvent(String event) {
		MobclickAgent.onEvent(this, event);
	}
    
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
		Log.d("ChinaHiking", "SpeedChart:onConfigurationChanged---");
		
		super.onConfigurationChanged(newConfig);
		
		// hide the ad in landscape mode
		switch (newConfig.orientation) {
			case Configuration.ORIENTATION_LANDSCAPE:
				adView.setVisibility(View.GONE);
				break;
			case Configuration.ORIENTATION_PORTRAIT:
				adView.setVisibility(adEnabled ? View.VISIBLE : View.GONE);
				break;
			default:
				break;
		}
		
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_speed_altitude_chart);
		
		// setStatusBarColor and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS exist only from Lollipop, hence
		// the version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = this.getWindow();

			// Clear translucent status bar
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

			// Add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

			// Status bar background color, attention: must be after addFlags(FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
			window.setStatusBarColor(getResources().getColor(R.color.statusbar_background));
		}
		
		Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		
		Intent intent = getIntent();
		String routeName = intent.getStringExtra("com.privilia.android.chinahiking.intentExtraName_routeName");
		routeTime = intent.getLongArrayExtra("com.privilia.android.chinahiking.intentExtraName_routeTime");
		if(routeTime.length != 2) {
			// routeTime needs to be an array with two time elements.
			finish();
		}
		
		loadUnitSettings();
		TextView titleView = (TextView) findViewById(R.id.tvChartTitle);
		// The title is the route name followed by the start time, formatted by
		// HikingUtils.formatTimestamp, in parentheses.
		String title = routeName + " ("
                + HikingUtils.formatTimestamp(routeTime[0], 10) + ')';
        titleView.setText(title);
		
		chart = (LineChart) findViewById(R.id.mChart);
		// Selections are only logged, through onValueSelected and onNothingSelected.
		chart.setOnChartValueSelectedListener(this);
		
		adView = (AdView) findViewById(R.id.ad);
		adEnabled = !HikingUtils.isPaidNoAds(this);
		if(adEnabled) {
			adView.setVisibility(View.VISIBLE);
			adView.setAdListener(new AdEventListener(this));
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		}
		else {
			adView.setVisibility(View.GONE);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating anything, so the options menu has no items.
		return true;
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("ChinaHiking", "SpeedChart:onDestroy---");
	}
	
	@Override
	public void onNothingSelected() {
		Log.i("Nothing selected", "Nothing selected.");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		
		// The toolbar's home button closes the activity; the event is still passed to the
		// superclass afterwards.
		if(id == android.R.id.home){
			finish();
		}
		
		return super.onOptionsItemSelected(item);
	}
	@Override
	public void onPause() {
		// The banner is paused only when ads were loaded in onCreate, and before super.onPause.
		if(adEnabled)
			adView.pause(); 
		super.onPause();
		MobclickAgent.onPause(this);
		Log.d("ChinaHiking", "SpeedChart: onPause()---");
	}
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		if(adEnabled)
			adView.resume();
		
		trackEvent("resume_speed_altitude_chart");
		Log.d("ChinaHiking", "SpeedChart:onResume---");
		
		// Only landscape changes visibility here; in portrait the banner keeps whatever onCreate
		// or onConfigurationChanged set.
		switch (getResources().getConfiguration().orientation) {
			case Configuration.ORIENTATION_LANDSCAPE:
				adView.setVisibility(View.GONE);
				break;
			case Configuration.ORIENTATION_PORTRAIT:
				break;
			default:
				break;
		}
		
		setupChart();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		Log.d("ChinaHiking", "SpeedChart:onStart---");
		// A new helper is created and opened on each start, pairing with the close in onStop.
		dbHelper = new TrackDatabase(this);
		dbHelper.open();
	}
	@Override
	public void onStop() {
		super.onStop();
		Log.d("ChinaHiking", "SpeedChart:onStop---");
		if(dbHelper != null)
			dbHelper.closeDatabase();
	}
	
	@Override
	public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
		Log.i("Entry selected", e.toString());
	}
}
