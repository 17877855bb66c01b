package com.privilia.android.chinahiking.io.sync2;

import com.google.android.gms.tasks.OnFailureListener;

class CreateFileContentFailureListener implements OnFailureListener {
	final SyncAndRestoreActivity activity;

	CreateFileContentFailureListener(SyncAndRestoreActivity mActivity) {
		activity = mActivity;
	}

	@Override
	public void onFailure(Exception e) {
		// The run ends with a message; nothing further runs.
		activity.finishWithMessage("Error creating new file content");
	}
}
