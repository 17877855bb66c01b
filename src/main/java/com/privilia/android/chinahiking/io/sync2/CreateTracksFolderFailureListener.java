/*
 * Handles a failed attempt to create the tracks folder on Google Drive during sync: it logs the
 * exception and ends the activity's run with a localized error message.
 */
package com.privilia.android.chinahiking.io.sync2;

import com.google.android.gms.tasks.OnFailureListener;

import android.util.Log;

import com.privilia.android.chinahiking.R;

class CreateTracksFolderFailureListener implements OnFailureListener {
	final SyncAndRestoreActivity activity;

	CreateTracksFolderFailureListener(SyncAndRestoreActivity mActivity) {
		activity = mActivity;
	}

	@Override
	public void onFailure(Exception e) {
		Log.e("ChinaHiking", "Error while trying to create tracks folder", e);
		activity.finishWithMessage(activity.getString(R.string.error_creating_chinahiking_folder));
	}
}
