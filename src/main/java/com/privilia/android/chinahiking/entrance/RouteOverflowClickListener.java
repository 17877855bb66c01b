/*
 * Handles a tap on a row's overflow icon the same way RouteItemLongClickListener handles a long
 * press. The icon's tag holds the row's list position, which is mapped past the ad row to a route
 * index. That route becomes the current shared route with its points loaded, and the long-press
 * menu opens with request code 104.
 */
package com.privilia.android.chinahiking.entrance;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.privilia.android.chinahiking.MyApplication;

class RouteOverflowClickListener implements View.OnClickListener {
    final RouteGroupFragment routeList;

    RouteOverflowClickListener(RouteGroupFragment routeList) {
        this.routeList = routeList;
    }

    @Override
    public void onClick(View v) {
        // The tag must hold an Integer list position. A tap on the ad row's position does nothing.
        int position = (int)((ImageView)v).getTag();
        if (position == routeList.adPosition) {
        } else {
            // With adPosition 2, tag position 5 selects route 4. A negative adPosition means no
            // shift.
            if (routeList.adPosition >= 0 && position >= routeList.adPosition) { // 当前点击的项目是position - 1而不是position
                routeList.selectedPosition = position - 1;
            } else {
                routeList.selectedPosition = position; // activity.selectedPosition是点击的项目的真实位置.
            }

            MyApplication.currentSharedRoute = MyApplication.sharedRoutes.get(routeList.selectedPosition);
            String points = routeList.routeDb.getSharedRoutePoints(MyApplication.currentSharedRoute.getSrid());
            MyApplication.currentSharedRoute.setPoints(points);
            // An empty points string drops the Follow entry from the menu's action type.
            boolean showFollowMenu = points.length() > 0;
            Log.d("ChinaHiking", "points:" + points.length() + ", show Follow menu:" + showFollowMenu);
            // These extras overwrite the values left on the shared intent by any earlier press or
            // tap.
            routeList.longPressIntent
                    .putExtra("com.privilia.android.chinahiking.intentExtraName_action", "action_longpress_routelist")
                    .putExtra("com.privilia.android.chinahiking.intentExtraName_action_type",
                            (showFollowMenu ? "shareAndFollowAndDelete" : "shareAndDelete"))
                    .putExtra("com.privilia.android.chinahiking.intentExtraName_routeName", MyApplication.currentSharedRoute.getRouteName())
                    .putExtra("com.privilia.android.chinahiking.isMyOwnRoute", false);
            routeList.startActivityForResult(routeList.longPressIntent, 104);
        }
    }
}
