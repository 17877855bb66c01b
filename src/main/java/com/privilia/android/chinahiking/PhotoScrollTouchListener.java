/*
 * Follows drags on the photo scroll strip. When the scroll offset moves into a different photo
 * slot, it updates currentPhotoIndex and the map marker; down and up events are ignored.
 */
package com.privilia.android.chinahiking;

import android.view.MotionEvent;
import android.view.View;

class PhotoScrollTouchListener implements View.OnTouchListener {

    final RoutePhotoActivity2 activity;

    PhotoScrollTouchListener(RoutePhotoActivity2 activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_UP:
                break;
            case MotionEvent.ACTION_MOVE:
                // Integer division gives the page index. For example, scrollX 2500 with photoSlotWidth
                // 1080 gives 2. A photoSlotWidth of 0 would throw ArithmeticException.
                if (activity.currentPhotoIndex != v.getScrollX() / activity.photoSlotWidth) {
                    activity.currentPhotoIndex = v.getScrollX() / activity.photoSlotWidth;
                    activity.showPhotoMarker();
                }
                break;
            default:
                break;
        }
        // Returning false lets the scroll view keep handling the touch, so this listener only
        // observes it.
        return false;
    }

}
