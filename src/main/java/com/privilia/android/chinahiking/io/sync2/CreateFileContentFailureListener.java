package com.privilia.android.chinahiking.io.sync2;

class CreateFileContentFailureListener implements c.c.b.a.f.c_2 {
	final SyncAndRestoreActivity activity;

	CreateFileContentFailureListener(SyncAndRestoreActivity mActivity) {
		activity = mActivity;
	}

	@Override
	public void a(Exception e) {
		// Only the progress text changes; nothing further runs.
		activity.setProgressTexts("Error creating new file content", "");
	}
}
