/*
 * Finishes the save-route activity with result code -2 and no intent, so the caller can tell this
 * apart from confirm or save.
 */
package com.privilia.android.chinahiking.record;

import android.view.View;

class CancelClickListener implements View.OnClickListener {
	final SaveRouteInfoActivity activity;

	CancelClickListener(SaveRouteInfoActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.setResult(-2, null);
		activity.finish();
	}
}
