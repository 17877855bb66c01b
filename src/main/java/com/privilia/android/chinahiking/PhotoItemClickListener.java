/*
 * Opens the full-size photo view when a thumbnail is tapped. It hides the thumbnail strip and
 * route info, shows the pager at the tapped position, and refreshes the photo info and the map
 * marker.
 */
package com.privilia.android.chinahiking;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

class PhotoItemClickListener implements AdapterView.OnItemClickListener {

    final RoutePhotoActivity2 activity;

    PhotoItemClickListener(RoutePhotoActivity2 activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.d("ChinaHiking", "photo:" + position + " clicked---");

        activity.smallPhotoScroll.setVisibility(View.GONE);
        activity.routeInfoLayout.setVisibility(View.GONE);

        activity.photosLayout.setVisibility(View.VISIBLE);
        // Set before setCurrentItem, so if the page-change callback fires it finds the index
        // already matching.
        activity.currentPhotoIndex = position;
        activity.photoPager.setCurrentItem(position);

        activity.showCurrentPhotoInfo();
        activity.showPhotoMarker();
    }

}
