/*
 * Closes the long-press route list screen with result code 12, keeping the intent the screen was
 * given.
 */
package com.privilia.android.chinahiking;

import android.content.Intent;
import android.view.View;

class RouteListResultClickListener implements View.OnClickListener
{
	final LongPressRouteListActivity activity;
	final Intent intent;
	RouteListResultClickListener (LongPressRouteListActivity activity, Intent intent)
	{
		this.activity = activity;
		this.intent = intent;
	}
	@Override
	public void onClick (View v)
	{
		// the flag is read but its value is not used
		intent.getBooleanExtra ("com.privilia.android.chinahiking.isMyOwnRoute", false);
		// Code 12 marks this outcome, unlike the 6 that RouteListCancelClickListener sets. It is
		// set before finish() so the caller receives it.
		activity.setResult(12);
		activity.finish();
	}
}
