/*
 * Handles selection in the marker share screen's group spinner. It stores the chosen group's sgid
 * on the activity, enables the share button, and hides and resets the progress bar.
 */
package com.privilia.android.chinahiking;

import android.view.View;
import android.widget.AdapterView;

class MarkerShareGroupSelectListener implements AdapterView.OnItemSelectedListener {
	final MarkerShareActivity activity;

	MarkerShareGroupSelectListener(MarkerShareActivity activity) {
		this.activity = activity;
	}

	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// position indexes activity.groups directly, so the spinner must list those groups in the
		// same order.
		activity.selectedGroupId = activity.groups.get(position).getSgid();
		activity.shareButton.setEnabled(true);
		// 8 is View.GONE. The bar is hidden and set back to 0 ready for the next share.
		activity.progressBar.setVisibility(8);
		activity.progressBar.setProgress(0);
	}

	public void onNothingSelected(AdapterView<?> parent) {
	}
}
