/*
 * Opens the marker action screen from a row's overflow icon. The clicked marker is recorded in the
 * shared RecordListController state, and the activity is started with request code 118.
 */
package com.privilia.android.chinahiking.record;

import android.view.View;
import android.widget.ImageView;

import com.privilia.android.chinahiking.HikingUtils;

class MarkerInfoClickListener implements View.OnClickListener {
    final RecordListController panel;

    MarkerInfoClickListener(RecordListController recordListController) {
        panel = recordListController;
    }

    @Override
    public void onClick(View view) {
        // Click on the overflow icon of a marker row
        int index = ((Integer) ((ImageView) view).getTag()).intValue();

        // Nothing happens if the list is null or empty.
        if(panel.markers == null || panel.markers.size() < 1)
            return;

        // Past the deadline, only the expiry hint is shown and the current marker is left
        // unchanged.
        if (HikingUtils.isPastDeadline(panel.activity)) {
            panel.activity.showExpiredHint();
            return;
        }
        // Index, marker and id are all set before the activity starts, so the result handler can
        // find the marker that was acted on.
        panel.currentMarkerIndex = index;
        panel.currentMarker = panel.markers.get(index);
        panel.currentMarkerId = panel.currentMarker.getMid();

        // The extras travel on the controller's shared longPressIntent object, so the values from
        // the previous click are overwritten each time.
        panel.longPressIntent.putExtra("com.privilia.android.chinahiking.intentExtraName_action",
                "action_click_infowindow");
        panel.longPressIntent.putExtra("com.privilia.android.chinahiking.intentExtraName_routeName",
                panel.currentMarker.getTitle());
        panel.longPressIntent.putExtra("com.privilia.android.chinahiking.intentExtraName_markerColorId",
                panel.currentMarker.getColor());
        panel.activity.startActivityForResult(panel.longPressIntent,
                118);

    }
}
