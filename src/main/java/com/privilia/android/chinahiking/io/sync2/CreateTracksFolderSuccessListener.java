package com.privilia.android.chinahiking.io.sync2;

import android.util.Log;

class CreateTracksFolderSuccessListener implements c.c.b.a.f.d_2<com.google.android.gms.drive.e_2> {
	final SyncAndRestoreActivity activity;

	CreateTracksFolderSuccessListener(SyncAndRestoreActivity mActivity) {
		activity = mActivity;
	}

	@Override
	public void a(com.google.android.gms.drive.e_2 folder) {
		// Set before startAction, so the action sees the new folder just as it would after a
		// successful query.
		activity.tracksFolder = folder;
		Log.d("ChinaHiking", "Created tracks folder. ");

		/* we have created chinahiking folder in Google Drive, start
		 * synchronization
		 */
		activity.startAction();
	}
}
