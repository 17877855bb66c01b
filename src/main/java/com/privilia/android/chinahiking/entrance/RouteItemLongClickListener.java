/*
 * Handles a long press on a route row. It maps the list position past the ad row to a route index
 * and makes that route the application's current shared route. It then loads the route's points
 * from the route database and opens the long-press menu activity with request code 104.
 */
package com.privilia.android.chinahiking.entrance;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.privilia.android.chinahiking.MyApplication;

class RouteItemLongClickListener implements AdapterView.OnItemLongClickListener {
    final RouteGroupFragment routeList;

    RouteItemLongClickListener(RouteGroupFragment routeList) {
        this.routeList = routeList;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning true on the ad row consumes the press, so no menu opens and no ordinary click
        // follows.
        if (position == routeList.adPosition) {
            return true;
        } else if (routeList.adPosition >= 0 && position >= routeList.adPosition) { // 当前点击的项目是position - 1而不是position
            routeList.selectedPosition = position - 1;
        } else {
            routeList.selectedPosition = position; // activity.selectedPosition是点击的项目的真实位置.
        }

        MyApplication.currentSharedRoute = MyApplication.sharedRoutes.get(routeList.selectedPosition);
        // The points are stored on the route so later screens see them. An empty string means no
        // recorded points.
        String points = routeList.routeDb.getSharedRoutePoints(MyApplication.currentSharedRoute.getSrid());
        MyApplication.currentSharedRoute.setPoints(points);
        // A non-empty points string sends shareAndFollowAndDelete, and an empty one sends
        // shareAndDelete.
        boolean showFollowMenu = points.length() > 0;
        Log.d("ChinaHiking", "points:" + points.length() + ", show Follow menu:" + showFollowMenu);
        // The fragment keeps a single intent, so each press overwrites these extras with the
        // current route's values.
        routeList.longPressIntent
                .putExtra("com.privilia.android.chinahiking.intentExtraName_action", "action_longpress_routelist")
                .putExtra("com.privilia.android.chinahiking.intentExtraName_action_type",
                        (showFollowMenu ? "shareAndFollowAndDelete" : "shareAndDelete"))
                .putExtra("com.privilia.android.chinahiking.intentExtraName_routeName", MyApplication.currentSharedRoute.getRouteName())
                .putExtra("com.privilia.android.chinahiking.isMyOwnRoute", false);
        routeList.startActivityForResult(routeList.longPressIntent, 104);

        return true;
    }
}
