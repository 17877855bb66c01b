/*
 * Touch handler that feeds every event to the given GestureDetector and returns false, so the
 * view's own touch handling still runs after the detector has seen the event.
 */
package com.privilia.android.chinahiking.record;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

class GestureTouchListener implements View.OnTouchListener {
    final GestureDetector gestureDetector;
    final MainActivity4 activity;

    GestureTouchListener(MainActivity4 mainActivity4, GestureDetector detector) {
        this.activity = mainActivity4;
        this.gestureDetector = detector;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        this.gestureDetector.onTouchEvent(motionEvent);
        return false;
    }
}
