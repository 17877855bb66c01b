package com.privilia.android.chinahiking.io.sync2;

import com.google.android.gms.tasks.OnFailureListener;

import android.util.Log;

/**
 * Ends the run with a message; nothing further in the chain runs.
 */
class RootFolderFailureListener implements OnFailureListener {
	final SyncAndRestoreActivity activity;

	RootFolderFailureListener(SyncAndRestoreActivity mActivity) {
		activity = mActivity;
	}

	@Override
	public void onFailure(Exception e) {
		Log.e("ChinaHiking", "Error querying root folder from Google Drive.",
				e);
		activity.finishWithMessage("Error querying root folder from Google Drive.");
	}
}
