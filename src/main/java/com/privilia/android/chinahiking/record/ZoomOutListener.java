/*
 * Forwards each click to its TrackChartController's onZoomOut, which zooms the chart and then
 * re-enables the zoom buttons to match.
 */
package com.privilia.android.chinahiking.record;

import android.view.View;

/**
 * Zooms the chart out.
 */
class ZoomOutListener implements View.OnClickListener {

  final TrackChartController owner;

  ZoomOutListener(TrackChartController forView) {
    owner = forView;
  }

  @Override
  public void onClick(View view) {
    owner.onZoomOut();
  }
}
