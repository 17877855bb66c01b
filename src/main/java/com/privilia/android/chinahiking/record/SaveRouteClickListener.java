/*
 * Handles the save-route button. It stores the auto-save checkbox state as a default preference,
 * then returns the route's name, description and type code to the caller in an intent with
 * RESULT_FIRST_USER, and closes the screen. The text fields are trimmed and passed through
 * HikingUtils.sanitize before they are sent.
 */
package com.privilia.android.chinahiking.record;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.privilia.android.chinahiking.HikingUtils;

/*
 * steps when click the Save Route button
 */
class SaveRouteClickListener implements View.OnClickListener {
	final SaveRouteInfoActivity activity;

	SaveRouteClickListener(SaveRouteInfoActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		HikingUtils.setDefaultPrefBoolean(activity.context, "pref_auto_save_route_when_stopped", activity.autoSaveCheckBox.isChecked());
		Intent intent = new Intent();
		Log.d("ChinaHiking", "route type4:" + HikingUtils.sanitize(activity.typeLabel.getText().toString().trim()));
		intent.putExtra("com.privilia.android.chinahiking.intentExtraName_routeName", HikingUtils.sanitize(activity.routeNameEdit.getText().toString().trim()));
		intent.putExtra("com.privilia.android.chinahiking.intentExtraName_routeDesc", HikingUtils.sanitize(activity.routeDescEdit.getText().toString().trim()));
		intent.putExtra("com.privilia.android.chinahiking.intentExtraName_routeType1", activity.typeIndex);
		// The share flag is sent as false on this path.
		intent.putExtra("com.privilia.android.chinahiking.intentExtraName_shareChecked", false);
		activity.setResult(Activity.RESULT_FIRST_USER, intent);
		activity.finish();
	}
}
