package com.privilia.android.chinahiking.io.sync2;

import android.util.Log;

/**
 * Only logs the error; nothing further in the chain runs.
 */
class RootFolderFailureListener implements c.c.b.a.f.c_2 {
	final SyncAndRestoreActivity activity;

	RootFolderFailureListener(SyncAndRestoreActivity mActivity) {
		activity = mActivity;
	}

	@Override
	public void a(Exception e) {
		Log.e("ChinaHiking", "Error querying root folder from Google Drive.",
				e);
	}
}
