package com.privilia.android.chinahiking.io.sync2;

import android.util.Log;

/**
 * Only logs. The folder is neither created nor is the activity finished.
 */
class TracksFolderFailureListener implements c.c.b.a.f.c_2 {
	final SyncAndRestoreActivity activity;

	TracksFolderFailureListener(SyncAndRestoreActivity mActivity) {
		activity = mActivity;
	}

	@Override
	public void a(Exception e) {
		Log.e("ChinaHiking",
				"Error querying tracks folder from Google Drive.", e);
	}
}
