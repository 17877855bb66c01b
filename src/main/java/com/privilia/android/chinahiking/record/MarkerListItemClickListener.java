/*
 * Toggles a marker's selection when its list row is tapped. The shared controller state, the row
 * background and the map are updated together, and each toggle is saved right away.
 */
package com.privilia.android.chinahiking.record;

import android.view.View;
import android.widget.AdapterView;

import com.privilia.android.chinahiking.HikingUtils;
import com.privilia.android.chinahiking.R;

class MarkerListItemClickListener implements AdapterView.OnItemClickListener {
    final RecordListController panel;

    MarkerListItemClickListener(RecordListController recordListController) {
        panel = recordListController;
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
        // Click on an item in Marker list
        if (panel.markers == null || panel.markers.size() <= 0)
            return;

        // Positions beyond the end of the list are ignored.
        if (position >= panel.markers.size())
            return;

        // Past the deadline, only the expiry hint is shown and the selection is left unchanged.
        if (HikingUtils.isPastDeadline(panel.activity)) {
            panel.activity.showExpiredHint();
            return;
        }
        // Index, marker and id are recorded on the controller before the toggle, so they always
        // name the last tapped marker.
        panel.currentMarkerIndex = position;
        panel.currentMarker = panel.markers.get(position);
        panel.currentMarkerId = panel.currentMarker.getMid();

        if (panel.currentMarker.getSelected()) {
            panel.currentMarker.setSelected(false);
            // The background is changed on the tapped view directly; MarkerListAdapter sets the
            // same backgrounds when rows are rebound.
            view.setBackgroundResource(0);
            panel.removeMarkerFromMap(panel.currentMarkerId);
        } else {
            panel.currentMarker.setSelected(true);
            view.setBackgroundResource(R.color.route_marker_row_clicked_background);

            // Selecting shows the marker on the map and deselecting removes it by id, so the map
            // follows the list's selection.
            panel.addMarkerToMap(panel.currentMarker, panel.currentMarkerId, panel.currentMarkerIndex);
        }

        // Saved after every toggle, in both directions.
        panel.saveMarkerSelection();

    }
}
