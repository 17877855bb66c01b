/*
 * Puts LongPressRouteListActivity's action panel into edit mode and branches on the activity's
 * action. A long-pressed route gets its info table shown and filled for adjustment. A clicked
 * marker info window gets a focused name field and a colour picker. In both cases the other option
 * panels and the hint are hidden and the confirm button reads save.
 */
package com.privilia.android.chinahiking;

import android.view.View;

class EditClickListener implements View.OnClickListener {

    final LongPressRouteListActivity activity;

    EditClickListener(LongPressRouteListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.logEvent("EditRoute");
        activity.findViewById(R.id.lineEdit).setBackgroundResource(R.color.dialog_title_color);
        activity.editLabel.setTextColor(activity.getResources().getColor(R.color.dialog_title_color));
        activity.deleteLayout.setVisibility(View.GONE);
        activity.navigateLayout.setVisibility(View.GONE);
        activity.navigationModeLayout.setVisibility(View.GONE);
        activity.shareLayout.setVisibility(View.GONE);
        activity.followLayout.setVisibility(View.GONE);
        activity.speedChartLayout.setVisibility(View.GONE);
        activity.outputLayout.setVisibility(View.GONE);
        activity.adjustLayout.setVisibility(View.GONE);
        activity.contentLayout.setVisibility(View.VISIBLE);
        activity.hintView.setVisibility(View.GONE);
        // If the action matches neither value, pendingAction is left unchanged while the button
        // still reads save.
        if ("action_longpress_routelist".equals(activity.action)) {
            activity.pendingAction = "adjustRoute";
            activity.nameEdit.setVisibility(View.GONE);
            activity.findViewById(R.id.tlRouteInfo).setVisibility(View.VISIBLE);
            activity.fillRouteInfo();
        } else if ("action_click_infowindow".equals(activity.action)) {
            activity.pendingAction = "editMarker";
            activity.nameEdit.setVisibility(View.VISIBLE);
            activity.nameEdit.requestFocus();
            // Puts the cursor after the last character of a non-empty name; an empty name skips
            // the call.
            if (activity.routeName.length() > 0) {
                activity.nameEdit.setSelection(activity.routeName.length());
            }

            activity.findViewById(R.id.llMarkerColor).setVisibility(View.VISIBLE);
            // The colour id comes from the launching intent and falls back to 0 when that extra is
            // absent, then is handed to the picker builder.
            int markerColorId = activity.getIntent().getIntExtra("com.privilia.android.chinahiking.intentExtraName_markerColorId", 0);
            activity.buildMarkerColorPicker(markerColorId);
        }

        activity.confirmButton.setText(R.string.save);
    }
}
