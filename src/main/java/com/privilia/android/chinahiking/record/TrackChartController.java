package com.privilia.android.chinahiking.record;

import android.app.Activity;
import android.location.Location;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ZoomControls;

import com.privilia.android.chinahiking.HikingUtils;
import com.privilia.android.chinahiking.R;
import com.privilia.android.chinahiking.stats.TripChartView;
import com.privilia.android.chinahiking.stats.TripStatistics;
import com.privilia.android.chinahiking.stats.TripTracker;
import com.privilia.android.chinahiking.util.EnergyEstimator;

import java.util.ArrayList;

/**
 * Helper class to show/hide the chart view and to update and refresh it.
 */
public class TrackChartController {
  private Activity activity;
  private boolean metric;
  private boolean showBannerAd;
  // Set to true to graph distance, false to graph duration.
  private boolean useStatsDistance = false;
  private TripTracker tripTracker;
  private long trackId;
  private ZoomControls zoomControls;
  private ArrayList<double[]> pendingPoints;
  private boolean autoRefresh = true;
  private TripChartView chartView;
  // Minimum distance in meters passed to the trip tracker.
  private int minDistance = 10;
  // Constant cached copy of pref_altitude_calibration pref value.
  private int altitudeOffset = 0;

  TrackChartController(Activity activity, long trackId, boolean metric,
           boolean showBannerAd) {
    this.activity = activity;
    pendingPoints = new ArrayList<double[]>();
    this.trackId = trackId;
    // A tracker is created only for a positive track id. Without one, fillStats produces all-NaN
    // points.
    tripTracker = trackId > 0 ? new TripTracker(trackId) : null;
    this.metric = metric;
    this.showBannerAd = showBannerAd;
    // The calibration is truncated to whole meters.
    altitudeOffset = (int) HikingUtils.getPrefFloat(
        activity, "pref_altitude_calibration", 0);
    chartView = new TripChartView(activity, metric);

    LinearLayout chartLayout = (LinearLayout) activity.findViewById(R.id.llChartView);
    chartLayout.addView(chartView, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

    zoomControls = (ZoomControls) activity.findViewById(R.id.chart_zoom_controls);
    zoomControls.setOnZoomInClickListener(new ZoomInListener(this));
    zoomControls.setOnZoomOutClickListener(new ZoomOutListener(this));
    setChartVisible(true);
  }

  /**
   * Fills the given chartTuple with the x-value, the altitude and the
   * speed for the given location.
   */
  private void fillStats(Location loc, double[] chartTuple) {
    // These NaN defaults reach the chart whenever there is no tracker.
    double xValue = Double.NaN;
    double elevation = Double.NaN;
    double currentSpeed = Double.NaN;
    if (tripTracker != null) {
      tripTracker.addLocation(loc, minDistance, false,
          EnergyEstimator.ActivityType.WALKING, 0);
      TripStatistics stats = tripTracker.getTripStatistics();

      // Slot 0 is the x value: distance in km (or miles) when useStatsDistance is set, otherwise
      // the total time.
      xValue = useStatsDistance
          ? stats.getTotalDistance() * 0.001
          : stats.getTotalTime();
      if (useStatsDistance && !metric) {
        xValue *= 0.621371192;
      }

      // Elevation is measured in meters.
      elevation = tripTracker.getAltitude() + altitudeOffset;
      if (!metric) {
        elevation *= 3.28083989376;
      }

      // Speed is measured in meters/second.
      currentSpeed =  tripTracker.getSpeed() * 3.6;
      if (!metric) {
        currentSpeed *= 0.621371192;
      }
    }
    if (chartTuple != null) {
      chartTuple[0] = xValue;
      chartTuple[1] = elevation;
      chartTuple[2] = currentSpeed;
    }
  }

  /**
   * Shows or hides the chart; the second banner ad is shown only while
   * the chart is hidden and ads are enabled.
   */
  private void setChartVisible(boolean visible) {
    activity.findViewById(R.id.llChart).setVisibility(
            visible ? View.VISIBLE : View.GONE);
    // The second banner shows only when the chart is hidden and ads are enabled.
    activity.findViewById(R.id.bannerAd2).setVisibility(visible ?
        View.GONE : (showBannerAd ?
            View.VISIBLE : View.GONE));
  }

  //************ callbacks from our ZoomListeners ************//

  /** Zoom in the chart.  */
  final void onZoomIn() {
    chartView.zoomIn();
    zoomControls.setIsZoomInEnabled(chartView.canZoomIn());
    zoomControls.setIsZoomOutEnabled(chartView.canZoomOut());
  }

  /** Zoom out the chart.  */
  final void onZoomOut() {
    chartView.zoomOut();
    zoomControls.setIsZoomInEnabled(chartView.canZoomIn());
    zoomControls.setIsZoomOutEnabled(chartView.canZoomOut());
  }

  //************ public interface ************//

  /**
   * Resets the chart.
   */
  public void reset() {
    setChartVisible(false);
    pendingPoints.clear();
    trackId = 0;
    chartView.reset();
    chartView.resetScroll();
  }

  /** Update the track ID for this view.  */
  public void setTrackId(long id) {
    trackId = id;
    tripTracker = trackId > 0 ? new TripTracker(trackId) : null;
    altitudeOffset = (int) HikingUtils.getPrefFloat(
        activity, "pref_altitude_calibration", 0);
    setChartVisible(true);
  }

  /**
   * Add a point to the chart.
   */
  public void addPoint(Location loc) {
    double[] chartTuple = new double[3];
    fillStats(loc, chartTuple);
    // Points are buffered until refreshChart runs.
    pendingPoints.add(chartTuple);
    if (autoRefresh) {
      refreshChart();
    }
  }

  /**
   * Add a vector of points to the chart.
   */
  public void addPoints(ArrayList<Location> locations) {
    for (Location loc : locations) {
      double[] chartTuple = new double[3];
      fillStats(loc, chartTuple);
      pendingPoints.add(chartTuple);
    }
    if (autoRefresh) {
      refreshChart();
    }
  }

  /**
   * Change whether to update the chart as points are added.
   * If set to true, the chart is refreshed right away.
   */
  public void setAutoRefresh(boolean doIt) {
    // Turning auto-refresh off lets many points accumulate; turning it back on flushes them at
    // once.
    autoRefresh = doIt;
    if (autoRefresh)
      refreshChart();
  }

  /**
   * Hands the pending points to the chart view and redraws it.
   */
  public void refreshChart() {
    // The pending points go to the view before the buffer is cleared.
    chartView.addDataPoints(pendingPoints);
    redrawChart();
    pendingPoints.clear();
  }

  /**
   * Updates the zoom buttons and redraws the chart.
   */
  public void redrawChart() {
    zoomControls.setIsZoomInEnabled(chartView.canZoomIn());
    zoomControls.setIsZoomOutEnabled(chartView.canZoomOut());
    chartView.setShowPointer(false);
    chartView.invalidate();
  }
}
