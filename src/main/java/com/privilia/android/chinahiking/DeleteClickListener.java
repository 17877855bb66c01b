/*
 * Puts LongPressRouteListActivity's action panel into delete-confirm mode. It logs the event,
 * highlights the delete row, hides every other option panel and the name field, shows the content
 * area, and sets the confirm button and the pending action for deletion.
 */
package com.privilia.android.chinahiking;

import android.view.View;

class DeleteClickListener implements View.OnClickListener {

    final LongPressRouteListActivity activity;

    DeleteClickListener(LongPressRouteListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.logEvent("DeleteRoute");
        activity.findViewById(R.id.lineDelete).setBackgroundResource(R.color.dialog_title_color);
        activity.deleteLabel.setTextColor(activity.getResources().getColor(R.color.dialog_title_color));
        // The hint depends on whether a route or a marker is being acted on; for any other action
        // the label keeps its previous text.
        if ("action_longpress_routelist".equals(activity.action)) {
            activity.deleteLabel.setText(R.string.deleteRouteHint);
        } else if ("action_click_infowindow".equals(activity.action)) {
            activity.deleteLabel.setText(R.string.deleteMarkerHint);
        }

        activity.shareLayout.setVisibility(View.GONE);
        activity.followLayout.setVisibility(View.GONE);
        activity.editLayout.setVisibility(View.GONE);
        activity.speedChartLayout.setVisibility(View.GONE);
        activity.outputLayout.setVisibility(View.GONE);
        activity.navigateLayout.setVisibility(View.GONE);
        activity.navigationModeLayout.setVisibility(View.GONE);
        activity.adjustLayout.setVisibility(View.GONE);
        activity.contentLayout.setVisibility(View.VISIBLE);
        activity.nameEdit.setVisibility(View.GONE);
        activity.confirmButton.setText(R.string.delete);
        // This overwrites any earlier pending choice in the shared field, such as one set by the
        // edit handler.
        activity.pendingAction = "delete";
    }
}
