/*
 * Handles a failed query for restorable tracks. It logs the exception under the ChinaHiking tag
 * and shows the same text in the progress area.
 */
package com.privilia.android.chinahiking.io.sync2;

import com.google.android.gms.tasks.OnFailureListener;

import android.util.Log;

/**
 * Ends the run with a message; restore does not start.
 */
class QueryFailureListener implements OnFailureListener {
    final SyncAndRestoreActivity activity;

    QueryFailureListener(SyncAndRestoreActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFailure(Exception e) {
        Log.e("ChinaHiking", "Error querying tracks folder from Google Drive.", e);
        activity.finishWithMessage("Error querying tracks folder from Google Drive.");
    }
}
