/*
 * A tap on a photo thumbnail switches the route photo screen from the thumbnail grid to the
 * full-size photo pager. It opens the pager at that photo, writes the position and time caption,
 * and calls moveToCurrentPhoto.
 */
package com.privilia.android.chinahiking;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.privilia.android.chinahiking.bean.PhotoBean;

class RoutePhotoGridItemClickListener implements AdapterView.OnItemClickListener {
	final RoutePhotoActivity3 activity;

	RoutePhotoGridItemClickListener(RoutePhotoActivity3 activity) {
		this.activity = activity;
	}

	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {
		Log.d("ChinaHiking", "photo:" + position + " clicked---");

		// Both thumbnail views are hidden, so only the pager layout stays visible.
		activity.smallPhotoGrid.setVisibility(View.GONE);
		activity.smallPhotoScroll.setVisibility(View.GONE);
		activity.photosLayout.setVisibility(View.VISIBLE);

		activity.currentPhotoIndex = position;
		// If the page actually changes, ViewPager also calls
		// RoutePhotoPageChangeListener.onPageSelected, which writes the same index and caption and
		// calls moveToCurrentPhoto again.
		activity.photoPager.setCurrentItem(position);
		// The caption is the 1-based position, "/", photoCount, six spaces, then the take time
		// formatted by HikingUtils. For example, position 2 of 10 photos starts "3/10".
		activity.photoTimeText.setText(new StringBuilder(30).append(position + 1).append("/")
				.append(activity.photoCount).append("      ")
				.append(HikingUtils.formatTimestamp(((PhotoBean)activity.photos.get(position)).getTakeTime(), 16))
				.toString());
		activity.moveToCurrentPhoto();
	}
}
