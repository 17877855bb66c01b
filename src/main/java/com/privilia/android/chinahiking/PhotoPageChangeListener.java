/*
 * Keeps RoutePhotoActivity2's currentPhotoIndex in step with the pager, refreshing the photo info
 * and map marker whenever a page becomes selected; scroll progress and scroll-state callbacks are
 * ignored.
 */
package com.privilia.android.chinahiking;

import androidx.viewpager.widget.ViewPager;

class PhotoPageChangeListener implements ViewPager.OnPageChangeListener {

    final RoutePhotoActivity2 activity;

    PhotoPageChangeListener(RoutePhotoActivity2 activity) {
        this.activity = activity;
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        activity.currentPhotoIndex = position;
        activity.showCurrentPhotoInfo();
        activity.showPhotoMarker();
    }

}
