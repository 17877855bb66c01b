/*
 * Switch handler that mirrors the night-mode toggle into the activity's flag and also stores it
 * under pref_night_mode, so the field and the saved preference stay in step.
 */
package com.privilia.android.chinahiking.record;

import android.widget.CompoundButton;

import com.privilia.android.chinahiking.HikingUtils;

class NightModeListener implements CompoundButton.OnCheckedChangeListener {
    final MainActivity4 activity;

    NightModeListener(MainActivity4 mainActivity4) {
        this.activity = mainActivity4;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        this.activity.nightMode = isChecked;
        HikingUtils.setPrefBoolean(this.activity.context, "pref_night_mode", this.activity.nightMode);
    }
}
