/*
 * Draws a route's speed over time with the app's own MAChart view. Each onResume calls drawChart,
 * which has loadSpeeds read the rows between the intent's start and end times from the database
 * opened in onStart. loadSpeeds truncates each speed to one decimal, thins the hh:mm time labels
 * and derives y-axis titles from the speed range. drawChart then passes the values, the extremes,
 * the average speed from the intent and the styling to the chart. The database is closed in
 * onStop, and an interstitial ad, created only after the trial period, is shown when the activity
 * pauses while finishing.
 */
package com.privilia.android.chinahiking;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.privilia.android.chinahiking.charts.LineSeries;
import com.privilia.android.chinahiking.charts.MAChart;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Displays the speed change chart of a hike
 */
public class SpeedChartActivity extends AppCompatActivity {

	private long[] routeTime;
	private String routeName;
	private boolean adEnabled;

	private float density;  // pixels density
	/**
	 * Average speed passed in the intent, handed to the chart unchanged.
	 */
	private float averageSpeed;  // average speed of the hike
	/**
	 * Extremes in km/h, taken before one-decimal truncation; loadSpeeds sets them only when rows
	 * exist.
	 */
	private float maxSpeed; // km/h
	private float minSpeed;

	private AdView adView;
	private InterstitialAdHelper interstitialAd;

	private TrackDatabase dbHelper;
	private TextView titleView;
	private MAChart chart;

	/**
	 * Rebuilt by loadSpeeds on each call with one value per row; drawChart returns early when it
	 * is empty.
	 */
	private ArrayList<Float> speeds;
	private ArrayList<String> axisXTitles;  //x轴坐标
	private ArrayList<String> axisYTitles;

	private DecimalFormat decimalFormat;

	/**
	 * Obtain speeds between timePeriod[0] and timePeriod[1]
	 * @param timePeriod start and end time of the hike
	 */
	private void loadSpeeds(long[] timePeriod) {
		speeds = new ArrayList<Float>();
		axisXTitles = new ArrayList<String>();
		axisYTitles = new ArrayList<String>();
		// Column 0 is the speed and column 1 the time in milliseconds, as read below.
		Cursor cursor = dbHelper.queryPositionsCursor(timePeriod[0], timePeriod[1]);

		if(cursor.getCount() == 0) {
			ToastUtil.showToast(getApplicationContext(), R.string.no_speed, Toast.LENGTH_SHORT);
		}
		else {
			float speed;
			long curTime;
			maxSpeed = 0; // km/h
			minSpeed = 5000;
			int index = 0; // index for x-axis points

			// Every interval-th row gets an x label: 95 rows give an interval of 10 and labels at
			// rows 0, 10 and so on up to 90.
			int interval = cursor.getCount() / 10 + 1; // maximum 11 points in x axis
			while(cursor.moveToNext()) {
				speed = cursor.getFloat(0) * 3.6f; // get km/h
				curTime = cursor.getLong(1);
				if(speed > maxSpeed)
					maxSpeed = speed;
				if(speed < minSpeed)
					minSpeed = speed;

				// keep one decimal place
                speed = (int) (speed * 10) / 10f;
                speeds.add(speed);

                if(index % interval == 0)
					axisXTitles.add(new Timestamp(curTime).toString().substring(11, 16));

				index++;
			} // end of while

			// Equal extremes, from one row or a constant speed, give a single y title. Otherwise
			// titles run from floor(min) to ceil(max) in steps of a tenth of that rounded span.
			// For example, 2.3 to 7.8 km/h gives a step of 0.6 starting at 2.
			if(maxSpeed == minSpeed)
                axisYTitles.add(decimalFormat.format(maxSpeed));
			else {
				// get the y-axis titles for the chart
				float step = (float) (Math.ceil(maxSpeed) - Math.floor(minSpeed)) / 10;
				int min = (int) Math.floor(minSpeed);
				int max = (int) Math.ceil(maxSpeed);
				// Titles use one decimal, so the example gives 2.0, 2.6, 3.2 and so on up towards
				// the ceiling.
				for (float i = min; i <= max; i +=step) {
					axisYTitles.add(decimalFormat.format(i));
				}
			}
		}
		// The cursor is closed on both branches, including the toast path.
		if(cursor != null)
			cursor.close();
	}

	private void drawChart() {
		List<LineSeries> lineSeries = new ArrayList<LineSeries>();
		// Speeds and extremes must be loaded before they are passed to the chart below.
		loadSpeeds(routeTime);
		Log.d("ChinaHiking", "SpeedChart:getSpeeds finished--");

		// With no rows the chart keeps whatever it held before and none of the setters run.
		if (speeds.size() == 0) {
			return; // no data
		}

		// speed line series
		LineSeries ls = new LineSeries();
		ls.setTitle("Speed");
		ls.setColor(Color.BLACK);
		ls.setValues(speeds);
		lineSeries.add(ls);

		chart.setMaxValue(maxSpeed);
		chart.setMinValue(minSpeed);
		chart.setAverageSpeed(averageSpeed);
		chart.setBackgroudColor(Color.WHITE);
		chart.setAxisXColor(Color.BLACK);
		chart.setAxisYColor(Color.BLACK);
		chart.setBorderColor(Color.BLACK);
		chart.setLongtitudeFontColor(Color.BLACK);
		chart.setLatitudeFontColor(Color.BLACK);
		// set the axis-line margins (distance from height & width of chart)
		chart.setAxisMarginTop(10);
		chart.setAxisMarginRight(0);
		chart.setAxisMarginLeft(60);
		chart.setAxisMarginBottom(32);

		chart.setAxisYTitles(axisYTitles);
		chart.setAxisXTitles(axisXTitles);

		chart.setLongtitudeFontSize(24);
		chart.setLatitudeFontSize(24);
		chart.setLatitudeColor(Color.GRAY);
		chart.setLongitudeColor(Color.GRAY);
		// The point count equals the number of speeds, so each row takes one slot on the x axis.
		chart.setMaxPointNum(speeds.size());

		chart.setDisplayAxisXTitle(true);
		chart.setDisplayAxisYTitle(true);
		chart.setDisplayLatitude(true);
		chart.setDisplayLongitude(true);

		chart.setLineData(lineSeries);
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
				int hardKeyboardHidden = newConfig.hardKeyboardHidden;
				break;
		}
	
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_speed_chart);
		
		density = getResources().getDisplayMetrics().density; // pixels density
		
		Intent intent = getIntent();

		routeName = intent.getStringExtra("com.privilia.android.chinahiking.intentExtraName_routeName");
		// A missing extra gives an average speed of 0.
		averageSpeed = intent.getFloatExtra("com.privilia.android.chinahiking.intentExtraName_routeSpeed", 0);
		routeTime = intent.getLongArrayExtra("com.privilia.android.chinahiking.intentExtraName_routeTime");
		if(routeTime.length != 2) {
			// routeTime needs to be an array with two time elements.
			finish();
		}
		
		
		titleView = (TextView)findViewById(R.id.tvChartTitle);
		titleView.setText(routeName);
		
		chart = (MAChart) findViewById(R.id.machart);
		decimalFormat = new DecimalFormat("##0.0");
		
		adView = (AdView) findViewById(R.id.ad);
		adEnabled = !HikingUtils.isPaidNoAds(this);
		
		adEnabled = false;
		
		if(adEnabled) {
			adView.setVisibility(View.VISIBLE);
			adView.setAdListener(new AdEventListener(this));
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		}
		else {
			adView.setVisibility(View.GONE);
		}
		
		// The helper exists only once HikingUtils.isPastTrialPeriod returns true; otherwise it
		// stays null and onPause skips it.
		interstitialAd = null;
		if(HikingUtils.isPastTrialPeriod(this))
			interstitialAd = new InterstitialAdHelper(this, 0.5);
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	@Override
    public void onDestroy() {
		adView.a();
		super.onDestroy();
		Log.d("ChinaHiking", "SpeedChart:onDestroy---");
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		
        switch (id) {
            case android.R.id.home:
                androidx.core.app.e_2.c(this);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
	}
	@Override
    public void onPause() {
		if(adEnabled)
			adView.b(); 
		super.onPause();
		Log.d("ChinaHiking", "SpeedChart: onPause()---");
		
		// The interstitial is shown only when the pause comes from the activity finishing, not
		// from another activity covering it.
		if(this.isFinishing() && interstitialAd != null) {
			Log.d("ChinaHiking", "display Interstitial Ad-----");
			interstitialAd.show();
		}
	}
	@Override
    public void onResume() {
		super.onResume();
		if(adEnabled)
			adView.c();
		
		Log.d("ChinaHiking", "SpeedChart:onResume---");
		
		switch (getResources().getConfiguration().orientation) {
			case Configuration.ORIENTATION_LANDSCAPE:
				adView.setVisibility(View.GONE);
				break;
			case Configuration.ORIENTATION_PORTRAIT:
				break;
			default:
				break;
		}
		
		// Redraws on every resume, reading from the database opened in onStart.
		drawChart();
		Log.d("ChinaHiking", "SpeedChart:draw finished---");
	}
	
	@Override
    public void onStart() {
		super.onStart();
		Log.d("ChinaHiking", "SpeedChart:onStart---");
		// The helper is built on the application context and closed again in onStop.
		dbHelper = new TrackDatabase(getApplicationContext());
		dbHelper.open();
	}

	@Override
    public void onStop() {
		super.onStop();
		Log.d("ChinaHiking", "SpeedChart:onStop---");
		if(dbHelper != null)
			dbHelper.closeDatabase();
	}
}
