/*
 * Toggles the activity's soft keyboard through its InputMethodManager when the scheduling Timer
 * fires, hiding it if shown and showing it otherwise.
 */
package com.privilia.android.chinahiking;

import android.view.inputmethod.InputMethodManager;

import java.util.TimerTask;

class SoftInputTimerTask extends TimerTask {

    final LongPressRouteListActivity activity;

    SoftInputTimerTask(LongPressRouteListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

}
