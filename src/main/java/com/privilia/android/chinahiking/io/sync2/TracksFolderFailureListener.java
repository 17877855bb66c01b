package com.privilia.android.chinahiking.io.sync2;

import com.google.android.gms.tasks.OnFailureListener;

import android.util.Log;

/**
 * Ends the run with a message, as the other Drive failures do; the folder is not created.
 */
class TracksFolderFailureListener implements OnFailureListener {
	final SyncAndRestoreActivity activity;

	TracksFolderFailureListener(SyncAndRestoreActivity mActivity) {
		activity = mActivity;
	}

	@Override
	public void onFailure(Exception e) {
		Log.e("ChinaHiking",
				"Error querying tracks folder from Google Drive.", e);
		activity.finishWithMessage("Error querying tracks folder from Google Drive.");
	}
}
