package com.privilia.android.chinahiking.entrance;

import android.view.View;
import android.widget.AdapterView;

import com.privilia.android.chinahiking.MyApplication;

class RouteItemClickListener implements AdapterView.OnItemClickListener {
    final RouteGroupFragment routeList;

    RouteItemClickListener(RouteGroupFragment routeList) {
        this.routeList = routeList;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // adPosition marks the ad row. A tap on it does nothing, and rows after it map to route index
        // position - 1, e.g. adPosition 2 and position 5 give route 4. A negative adPosition means no shift.
        if (position == routeList.adPosition) {
            return;
        } else if (routeList.adPosition >= 0 && position >= routeList.adPosition) { // 当前点击的项目是position - 1而不是position
            routeList.selectedPosition = position - 1;
        } else {
            routeList.selectedPosition = position; // activity.selectedPosition是点击的项目的真实位置.
        }

        MyApplication.currentSharedRoute = MyApplication.sharedRoutes.get(routeList.selectedPosition);
        MyApplication.currentRouteStarred = routeList.starReviews.contains(MyApplication.currentSharedRoute.getSrid());
        routeList.startActivityForResult(routeList.photoIntent, 117);
    }
}
