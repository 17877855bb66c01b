package com.privilia.android.chinahiking;

import android.view.View;

/**
 * Set on the progress layout while work is in progress: it takes the clicks, which do nothing
 * until onRouteDrawn sets PhotoProgressClickListener in its place.
 */
class RoutePhotoClickListener implements View.OnClickListener {

    final RoutePhotoActivity2 activity;

    RoutePhotoClickListener(RoutePhotoActivity2 activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
    }
}
