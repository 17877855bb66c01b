/*
 * Follows horizontal scrolling of the thumbnail strip. On each move event it works out which
 * thumbnail slot the scroll position is in, and updates the activity when that slot changes.
 */
package com.privilia.android.chinahiking;

import android.view.MotionEvent;
import android.view.View;

class RoutePhotoTouchListener implements View.OnTouchListener {
	final RoutePhotoActivity3 activity;

	RoutePhotoTouchListener(RoutePhotoActivity3 activity) {
		this.activity = activity;
	}

	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			break;
		case MotionEvent.ACTION_UP:
			break;
		case MotionEvent.ACTION_MOVE:
			// The slot is scrollX divided by smallPhotoSlotWidth, using integer division. For
			// example, 250 / 100 gives slot 2. Only a change calls moveToCurrentPhoto. The width
			// must be nonzero, or the division throws.
			if (activity.currentPhotoIndex != v.getScrollX() / activity.smallPhotoSlotWidth) {
				activity.currentPhotoIndex = (v.getScrollX() / activity.smallPhotoSlotWidth);
				activity.moveToCurrentPhoto();
			}
		}
		// Returning false leaves the event unconsumed, so the view still scrolls normally.
		return false;
	}
}
