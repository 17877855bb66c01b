/*
 * Reacts to the sync or restore radio choice: it hides the progress area, records the chosen
 * action code on the activity, enables the confirm button and shows the matching hint.
 */
package com.privilia.android.chinahiking.io.sync2;

import android.view.View;
import android.widget.RadioGroup;

import com.privilia.android.chinahiking.R;

class SyncModeChangeListener implements RadioGroup.OnCheckedChangeListener {
	final SyncAndRestoreActivity activity;

	SyncModeChangeListener(SyncAndRestoreActivity mActivity) {
		activity = mActivity;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		activity.findViewById(R.id.llProgress).setVisibility(View.GONE);
		// Sync sets action 11 and shows the photo box; restore sets 19 and hides it; any other id
		// changes nothing beyond the hidden progress area.
		switch (checkedId) {
		case R.id.rbSync:
			// Sync selected, enable photo together box.
			activity.action = 11;
			activity.photoTogetherBox.setVisibility(View.VISIBLE);
			activity.confirmButton.setEnabled(true);
			activity.hintView.setVisibility(View.VISIBLE);
			activity.hintView.setText(R.string.sync_hint2);
			break;
		case R.id.rbRestore:
			// Restore selected, disable photo together box.
			activity.action = 19;
			activity.photoTogetherBox.setVisibility(View.GONE);
			activity.confirmButton.setEnabled(true);
			activity.hintView.setVisibility(View.VISIBLE);
			activity.hintView.setText(R.string.restore_hint3);
			break;
		}

	}
}
