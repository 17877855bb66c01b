/*
 * Touch handler that lets a view inside a FrameLayout be dragged: the down position is stored on
 * the activity, and each move shifts the view's margins by the distance from it.
 */
package com.privilia.android.chinahiking.record;

import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

class DragTouchListener implements View.OnTouchListener {
    final MainActivity4 activity;

    DragTouchListener(MainActivity4 mainActivity4) {
        this.activity = mainActivity4;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        int x = (int) motionEvent.getX();
        int y = (int) motionEvent.getY();
        int action = motionEvent.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            this.activity.touchDownX = x;
            this.activity.touchDownY = y;
        } else if (action == MotionEvent.ACTION_MOVE) {
            // Because getX and getY are relative to the view, which moves with its margins, this
            // offset is roughly the step since the last move: for example, down at x=10 and a move
            // to x=25 add 15 to the left margin.
            int x2 = x - this.activity.touchDownX;
            int y2 = y - this.activity.touchDownY;
            // The cast needs the parent to be a FrameLayout; any other layout params type throws
            // ClassCastException.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
            // The fresh params copy only the width and height, so right and bottom margins become
            // 0 and any gravity is dropped.
            FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(layoutParams.width, layoutParams.height);
            layoutParams2.setMargins(layoutParams.leftMargin + x2, layoutParams.topMargin + y2, 0, 0);
            view.setLayoutParams(layoutParams2);
        }
        // Returning true consumes every event, which keeps the later move events coming here.
        return true;
    }
}
