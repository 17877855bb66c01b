/*
 * Reacts to a group chosen in the spinner. It saves the position in preferences, takes that
 * group's sgid from the fragment's groups list, and requests the group's routes. It then requests
 * a sync when no shared routes are loaded, and otherwise displays the group's routes at once.
 */
package com.privilia.android.chinahiking.entrance;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.privilia.android.chinahiking.HikingUtils;

class GroupSpinnerListener implements AdapterView.OnItemSelectedListener {
    final RouteGroupFragment routeList;

    GroupSpinnerListener(RouteGroupFragment routeList) {
        this.routeList = routeList;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Log.d("ChinaHiking", "spGroup selected: " + position);
        HikingUtils.setPrefInt(routeList.activity, "pref_last_selected_group_position", position);

        // The position indexes groups directly, so groups must hold at least position + 1 entries.
        routeList.groupId = routeList.groups.get(position).getSgid();
        routeList.requestGroupRoutes(routeList.groupId);

        if (routeList.sharedRoutes == null || routeList.sharedRouteCount <= 0) {
            routeList.requestGroupSync(routeList.groupId);
        } else {
            routeList.displayGroupRoutes(routeList.groupId);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
