/*
 * On click, finishes the save-route activity with RESULT_OK and no intent, unlike the save path,
 * which returns RESULT_FIRST_USER with the route's details.
 */
package com.privilia.android.chinahiking.record;

import android.app.Activity;
import android.view.View;

class ConfirmClickListener implements View.OnClickListener {
	final SaveRouteInfoActivity activity;

	ConfirmClickListener(SaveRouteInfoActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.setResult(Activity.RESULT_OK, null);// no need to get intent. intent is null
		activity.finish();
	}
}
