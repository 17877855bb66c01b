/*
 * Handles a pick in the country dialog by storing the chosen name on the fragment, showing it on
 * the country tab, saving it as a preference and redrawing the route list.
 */
package com.privilia.android.chinahiking.entrance;

import android.content.DialogInterface;

import com.privilia.android.chinahiking.HikingUtils;

class CountryDialogListener implements DialogInterface.OnClickListener {
	final AllRoutesFragment activity;
	
	CountryDialogListener(AllRoutesFragment aactivity) {
		activity = aactivity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The dialog row index which is used directly as an index into countryNames.
		activity.selectedCountry = activity.countryNames[which];
		activity.countryRoutesTab.setText(activity.selectedCountry);
		
		/* Save choice into preference. */
		HikingUtils.setPrefString(activity.activity, "PREFS_COUNTRY_OF_SELECTED_ROUTE", activity.selectedCountry);
		
		activity.displayRoutes(10, activity.selectedTab, activity.selectedTypeIndex);
	}
}
