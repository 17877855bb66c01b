package com.privilia.android.chinahiking.io.sync2;

import com.google.android.gms.tasks.OnFailureListener;

import android.util.Log;

/**
 * Ends the run with a message. syncTrack is not called again, so the remaining routes are not
 * uploaded.
 */
class CreateFileFailureListener implements OnFailureListener {
    final SyncAndRestoreActivity activity;

    CreateFileFailureListener(SyncAndRestoreActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFailure(Exception e) {
        Log.e("ChinaHiking", "Error creating the file!", e);
        activity.finishWithMessage("Error creating the file!");
    }
}
