package com.privilia.android.chinahiking.io.sync2;

import com.google.android.gms.tasks.OnFailureListener;

import android.util.Log;

/**
 * Only shows a message. Restore does not start and the controls stay disabled.
 */
class QueryFailureListener implements OnFailureListener {
    final SyncAndRestoreActivity activity;

    QueryFailureListener(SyncAndRestoreActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFailure(Exception e) {
        Log.e("ChinaHiking", "Error querying tracks folder from Google Drive.", e);
        activity.showProgressMessage("Error querying tracks folder from Google Drive.");
    }
}
