/*
 * Handles a pick in the route-type dialog by turning the row into a type value, saving it as a
 * preference, labelling the type tab and redrawing the list.
 */
package com.privilia.android.chinahiking.entrance;

import android.content.DialogInterface;

import com.privilia.android.chinahiking.HikingUtils;

class RouteTypeDialogListener implements DialogInterface.OnClickListener {
	final AllRoutesFragment activity;
	
	RouteTypeDialogListener(AllRoutesFragment aactivity) {
		activity = aactivity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		/* Route type values start at 1001 for the first listed type. */
		activity.selectedTypeIndex = which + 1001;
		
		/* Save choice into preference. */
		HikingUtils.setPrefInt(activity.activity, "PREFS_TYPE_OF_SELECTED_ROUTE", activity.selectedTypeIndex);
		
		// typeNames is indexed by the raw row, while the saved value is offset, so row 0 maps to
		// 1001 and row 2 to 1003.
		activity.typeRoutesTab.setText(activity.typeNames[which]);
		activity.displayRoutes(10, activity.selectedTab, activity.selectedTypeIndex);
	}
}
