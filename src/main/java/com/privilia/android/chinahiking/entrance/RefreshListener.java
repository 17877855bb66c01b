package com.privilia.android.chinahiking.entrance;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    final AllRoutesFragment fragment;

    RefreshListener(AllRoutesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onRefresh() {
        fragment.swipeRefreshLayout.setRefreshing(true);
        fragment.requestNewerRoutes();
        // Message 73 ends the refresh animation 4 s later whether or not the download has finished.
        fragment.handler.sendEmptyMessageDelayed(73, 4000);
    }
}
