package com.privilia.android.chinahiking.io.sync2;

/**
 * First step of sync or restore: keeps the root folder, then searches it.
 */
class RootFolderSuccessListener implements c.c.b.a.f.d_2<com.google.android.gms.drive.e_2> {
	final SyncAndRestoreActivity activity;

	RootFolderSuccessListener(SyncAndRestoreActivity mActivity) {
		activity = mActivity;
	}

	@Override
	public void a(com.google.android.gms.drive.e_2 folder) {
		activity.rootFolder = folder;
		activity.findChinaHikingFolder(activity.rootFolder);
	}
}
