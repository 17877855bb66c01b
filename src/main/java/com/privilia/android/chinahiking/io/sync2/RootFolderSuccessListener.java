/*
 * Stores the Drive root folder on the activity and at once searches it for the chinahiking folder,
 * the next step of a sync or restore.
 */
package com.privilia.android.chinahiking.io.sync2;

import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.tasks.OnSuccessListener;

class RootFolderSuccessListener implements OnSuccessListener<DriveFolder> {
	final SyncAndRestoreActivity activity;

	RootFolderSuccessListener(SyncAndRestoreActivity mActivity) {
		activity = mActivity;
	}

	@Override
	public void onSuccess(DriveFolder folder) {
		activity.rootFolder = folder;
		activity.findChinaHikingFolder(activity.rootFolder);
	}
}
