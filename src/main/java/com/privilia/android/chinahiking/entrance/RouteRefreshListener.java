/*
 * Handles pull-to-refresh by showing the refresh indicator and requesting a group sync. It also
 * posts message 73 to the fragment's handler after 4000 ms.
 */
package com.privilia.android.chinahiking.entrance;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

class RouteRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    final RouteGroupFragment routeList;

    RouteRefreshListener(RouteGroupFragment routeList) {
        this.routeList = routeList;
    }

    @Override
    public void onRefresh() {
        routeList.refreshLayout.setRefreshing(true);
        routeList.requestGroupSync(routeList.groupId);
        routeList.handler.sendEmptyMessageDelayed(73, 4000);
    }
}
