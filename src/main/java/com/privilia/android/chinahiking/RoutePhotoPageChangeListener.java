/*
 * When the pager settles on a new photo, records its index on the activity, rewrites the caption
 * and calls moveToCurrentPhoto. The scroll callbacks are left empty.
 */
package com.privilia.android.chinahiking;

import androidx.viewpager.widget.ViewPager;

import com.privilia.android.chinahiking.bean.PhotoBean;

class RoutePhotoPageChangeListener implements ViewPager.OnPageChangeListener {
	final RoutePhotoActivity3 activity;

	RoutePhotoPageChangeListener(RoutePhotoActivity3 activity) {
		this.activity = activity;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageSelected(int position) {
		activity.currentPhotoIndex = position;
		// Uses the same caption format as the grid tap. For example, index 0 with photoCount 5
		// gives "1/5", six spaces, then the take time.
		activity.photoTimeText.setText(new StringBuilder(30).append(position + 1)
				.append("/").append(activity.photoCount).append("      ")
				.append(HikingUtils.formatTimestamp(((PhotoBean)activity.photos.get(position)).getTakeTime(), 16))
				.toString());
		activity.moveToCurrentPhoto();
	}
}
