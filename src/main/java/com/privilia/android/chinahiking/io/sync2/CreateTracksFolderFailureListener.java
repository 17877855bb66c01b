package com.privilia.android.chinahiking.io.sync2;

import android.util.Log;

import com.privilia.android.chinahiking.R;

class CreateTracksFolderFailureListener implements c.c.b.a.f.c_2 {
	final SyncAndRestoreActivity activity;

	CreateTracksFolderFailureListener(SyncAndRestoreActivity mActivity) {
		activity = mActivity;
	}

	@Override
	public void a(Exception e) {
		Log.e("ChinaHiking", "Error while trying to create tracks folder", e);
		// The chain ends here: the activity is finished with an error instead of starting the
		// action.
		activity.finishWithMessage(activity.getString(R.string.error_creating_chinahiking_folder));
	}
}
