/*
 * Gesture callback that asks its own SwipeDetector whether a fling qualifies, based on the two
 * events and the horizontal velocity, and if so slides in the activity's settings scroll view.
 */
package com.privilia.android.chinahiking.record;

import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.privilia.android.chinahiking.SwipeDetector;

class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
    private SwipeDetector swipeDetector = new SwipeDetector();
    final MainActivity4 activity;

    SwipeGestureListener(MainActivity4 mainActivity4) {
        this.activity = mainActivity4;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        try {
            if (this.swipeDetector.isFling(e1, e2, velocityX)) {
                Log.d("ChinaHiking", "main:setting Swipe left---");
                this.activity.slideInView(this.activity.settingsScroll);
                // Both paths return false, so the fling is never reported as consumed.
                return false;
            }
        } catch (Exception ignored) {
        }
        return false;
    }
}
