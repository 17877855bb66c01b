/*
 * Toggles a route's selection in the route list. The change goes to the controller's handler as
 * message 301 (select) or 302 (deselect), with the route as the message object.
 */
package com.privilia.android.chinahiking.record;

import android.os.Message;
import android.view.View;
import android.widget.AdapterView;

import com.privilia.android.chinahiking.HikingUtils;
import com.privilia.android.chinahiking.MyApplication;
import com.privilia.android.chinahiking.R;

class RouteListItemClickListener implements AdapterView.OnItemClickListener {
    final RecordListController panel;

    RouteListItemClickListener(RecordListController recordListController) {
        panel = recordListController;
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
        // Click on an item in MyRoute list
        if (panel.routes == null || panel.routes.size() <= 0)
            return;

        // Positions beyond the end of the list are ignored.
        if (position >= panel.routes.size())
            return;

        if (HikingUtils.isPastDeadline(panel.activity)) {
            panel.activity.showExpiredHint();
            return;
        }

        // The tapped route becomes pendingRoute, and the global current route is cleared on every
        // accepted tap, whether the route is being selected or deselected.
        panel.pendingRoute = panel.routes.get(position);
        MyApplication.currentRoute = null;

        Message message;

        // The row background is changed before the message is sent, so the list shows the new
        // state at once while the handler does its work.
        if (panel.pendingRoute.getSelected()) {
            panel.pendingRoute.setSelected(false);
            view.setBackgroundResource(0);
            message = panel.messageHandler.obtainMessage(302,
                    panel.pendingRoute);
            panel.messageHandler.sendMessage(message);
        } else {
            panel.pendingRoute.setSelected(true);
            view.setBackgroundResource(R.color.route_marker_row_clicked_background);
            message = panel.messageHandler.obtainMessage(301,
                    panel.pendingRoute);
            panel.messageHandler.sendMessage(message);
            // performClick runs the checkbox's own click handling, as a user tap would, so
            // always-center mode is turned off whenever a route is selected.
            if (panel.alwaysCenterCheckBox.isChecked()) {
                panel.alwaysCenterCheckBox.performClick();// disable follow mode
            }
        }
    }
}
