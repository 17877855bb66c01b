/*
 * Handles a tap on one colour swatch of the marker colour picker. A colour other than the selected
 * one rebuilds the picker with colorIndex; tapping the current colour does nothing.
 */
package com.privilia.android.chinahiking;

import android.view.View;

class RouteColorClickListener implements View.OnClickListener {

    final LongPressRouteListActivity activity;
    final int colorIndex;

    RouteColorClickListener(LongPressRouteListActivity activity, int colorIndex) {
        this.activity = activity;
        this.colorIndex = colorIndex;
    }

    @Override
    public void onClick(View v) {
        if (colorIndex != activity.selectedMarkerColor) {
            activity.buildMarkerColorPicker(colorIndex);
        }
    }

}
