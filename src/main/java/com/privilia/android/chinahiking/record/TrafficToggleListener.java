package com.privilia.android.chinahiking.record;

import android.widget.CompoundButton;

import com.privilia.android.chinahiking.HikingUtils;

class TrafficToggleListener implements CompoundButton.OnCheckedChangeListener {

	final MainActivity4 activity;

	TrafficToggleListener(MainActivity4 activity) {
		this.activity =  activity;	
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The field is set first so the saved pref holds the new value and it is in place before
		// applyTrafficMode runs.
		activity.trafficEnabled = isChecked;

		HikingUtils.setPrefBoolean(activity.context, "pref_is_traffic", activity.trafficEnabled);
		activity.applyTrafficMode();
	}
}
