/*
 * Decides whether a fling counts as a swipe. The finger must move left by more than 120 px along
 * x, and the horizontal velocity must exceed 200 in magnitude. Rightward motion never qualifies.
 */
package com.privilia.android.chinahiking;

import android.view.MotionEvent;

public class SwipeDetector {
	private int minDistance = 120;
	private int minVelocity = 200;

	private boolean isFastEnough(float velocity) {
		return Math.abs(velocity) > this.minVelocity;
	}

	private boolean isFarEnough(float e1x, float e2x) {
		return (e1x - e2x) > this.minDistance;
	}

	private boolean isFlingGesture(float e1x, float e2x, float velocityX) {
		return isFarEnough(e1x, e2x) && isFastEnough(velocityX);
	}

	public boolean isFling(MotionEvent e1, MotionEvent e2, float velocityX) {
		return isFlingGesture(e1.getX(), e2.getX(), velocityX);
	}
}
