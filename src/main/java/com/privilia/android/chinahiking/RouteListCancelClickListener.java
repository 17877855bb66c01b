/*
 * Closes the long-press route list screen with result code 6. The caller can tell this apart from
 * the 12 that RouteListResultClickListener sets.
 */
package com.privilia.android.chinahiking;

import android.view.View;

class RouteListCancelClickListener implements View.OnClickListener{


	final LongPressRouteListActivity activity;
	RouteListCancelClickListener (LongPressRouteListActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// The result must be set before finish() so that it reaches the calling activity.
		activity.setResult(6);
		activity.finish();
	}
}
