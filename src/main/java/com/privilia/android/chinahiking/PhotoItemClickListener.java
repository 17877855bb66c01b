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

        // Swaps the photo list for the full-size pager.
        activity.photoListView.setVisibility(View.GONE);
        activity.infoLayout.setVisibility(View.GONE);

        activity.photoPagerLayout.setVisibility(View.VISIBLE);
        // The index is set before the pager moves, so a page-change callback from setCurrentItem
        // sees the same photo.
        activity.currentPhoto = position;
        activity.photoPager.setCurrentItem(position);

        activity.refreshPhotoInfo();
        activity.refreshPhotoView();
    }

}
