package com.privilia.android.chinahiking.io.sync2;

import com.google.android.gms.tasks.OnFailureListener;

import android.util.Log;

/**
 * Only logs. The folder is neither created nor is the activity finished.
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
	}
}
