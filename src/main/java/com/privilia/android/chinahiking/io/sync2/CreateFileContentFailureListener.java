package com.privilia.android.chinahiking.io.sync2;

import com.google.android.gms.tasks.OnFailureListener;

class CreateFileContentFailureListener implements OnFailureListener {
	final SyncAndRestoreActivity activity;

	CreateFileContentFailureListener(SyncAndRestoreActivity mActivity) {
		activity = mActivity;
	}

	@Override
	public void onFailure(Exception e) {
		// Only the progress text changes; nothing further runs.
		activity.setProgressTexts("Error creating new file content", "");
	}
}
