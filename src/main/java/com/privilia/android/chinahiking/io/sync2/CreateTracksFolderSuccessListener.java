/*
 * Receives the newly created tracks folder and stores it on the activity as its tracks folder,
 * then starts the chosen action. Sync continues the same way as when the folder search finds an
 * existing folder.
 */
package com.privilia.android.chinahiking.io.sync2;

import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.tasks.OnSuccessListener;

import android.util.Log;

class CreateTracksFolderSuccessListener implements OnSuccessListener<DriveFolder> {
	final SyncAndRestoreActivity activity;

	CreateTracksFolderSuccessListener(SyncAndRestoreActivity mActivity) {
		activity = mActivity;
	}

	@Override
	public void onSuccess(DriveFolder folder) {
		activity.tracksFolder = folder;
		Log.d("ChinaHiking", "Created tracks folder. ");

		/* we have created chinahiking folder in Google Drive, start
		 * synchronization
		 */
		activity.startAction();
	}
}
