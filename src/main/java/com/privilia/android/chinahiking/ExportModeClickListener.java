/*
 * Puts the long-press route list screen into export mode. It hides every other action panel, shows
 * the content and export-info panels, hides the name field and hint, relabels the confirm button,
 * and sets the activity's pendingAction to "export". It then checks the format and destination
 * radio buttons to match the saved preferences, so each export starts from the last choices.
 */
package com.privilia.android.chinahiking;

import android.view.View;
import android.widget.RadioButton;

class ExportModeClickListener implements View.OnClickListener {
	final LongPressRouteListActivity activity;

	ExportModeClickListener(LongPressRouteListActivity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
		// The underline and the label both get the title color, which marks Output as the selected
		// option.
		activity.findViewById(R.id.lineOutput).setBackgroundResource(R.color.dialog_title_color);
		activity.outputLabel.setTextColor(activity.getResources().getColor(R.color.dialog_title_color));
		activity.shareLayout.setVisibility(View.GONE);
		activity.followLayout.setVisibility(View.GONE);
		activity.editLayout.setVisibility(View.GONE);
		activity.speedChartLayout.setVisibility(View.GONE);
		activity.deleteLayout.setVisibility(View.GONE);
		activity.navigateLayout.setVisibility(View.GONE);
		activity.navigationModeLayout.setVisibility(View.GONE);
		activity.adjustLayout.setVisibility(View.GONE);

		activity.contentLayout.setVisibility(View.VISIBLE);
		activity.exportInfoLayout.setVisibility(View.VISIBLE);
		activity.nameEdit.setVisibility(View.GONE);
		activity.hintView.setVisibility(View.GONE);
		activity.confirmButton.setText(R.string.export);

		activity.pendingAction = "export";

		// The format defaults to "GPX" when unset. Any stored value other than "GPX" or "KML"
		// falls through to KMZ.
		String type = HikingUtils.getPrefString(activity.context, "pref_export_type", "GPX");
		RadioButton rbGpx, rbKml, rbKmz;
		if (type.equals("GPX")) {
			rbGpx = (RadioButton) activity.findViewById(R.id.rbGpx);
			rbGpx.setChecked(true);
		} else if (type.equals("KML")) {
			rbKml = (RadioButton)activity.findViewById(R.id.rbKml);
			rbKml.setChecked(true);
		} else {
			rbKmz = (RadioButton)activity.findViewById(R.id.rbKmz);
			rbKmz.setChecked(true);
		}

		// Only the exact value "PHONE" selects the phone. Any other stored value selects Google
		// Drive.
		type = HikingUtils.getPrefString(activity.context, "pref_export_to", "PHONE");
		RadioButton rbPhone, rbGDrive;
		if (type.equals("PHONE")) {
			rbPhone = (RadioButton)activity.findViewById(R.id.rbPhone);
			rbPhone.setChecked(true);
		} else {
			rbGDrive = (RadioButton)activity.findViewById(R.id.rbGoogleDrive);
			rbGDrive.setChecked(true);
		}
	}
}
