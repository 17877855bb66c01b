/*
 * Keeps SelectPhotosActivity's current index in step with the ViewPager: each selected page's
 * position becomes currentIndex and showPhoto redraws it, while scroll callbacks do nothing.
 */
package com.privilia.android.chinahiking;

import androidx.viewpager.widget.ViewPager;

class SelectPhotosPageListener implements ViewPager.OnPageChangeListener {
    final SelectPhotosActivity activity;

    SelectPhotosPageListener(SelectPhotosActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        activity.currentIndex = position;
        activity.showPhoto();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
