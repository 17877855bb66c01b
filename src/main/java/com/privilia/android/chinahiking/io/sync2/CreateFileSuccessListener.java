/*
 * Handles a successful upload of one route file. It saves the route's begin time as the sync
 * checkpoint and stores the new DriveId against the route. It then asks the activity to upload the
 * next route.
 */
package com.privilia.android.chinahiking.io.sync2;

import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.tasks.OnSuccessListener;

import android.util.Log;

import com.privilia.android.chinahiking.HikingUtils;

class CreateFileSuccessListener implements OnSuccessListener<DriveFile> {
    final SyncAndRestoreActivity activity;

    CreateFileSuccessListener(SyncAndRestoreActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(DriveFile driveFile) {
        Log.d("ChinaHiking", "Created: "+driveFile.getDriveId());

        HikingUtils.setPrefLong(activity.activity, "PREFS_BEGINTIME_LAST_ROUTE_SYNCED", activity.beginTime);
        if (activity.syncHelper != null)
            activity.syncHelper.updateDriveId(activity.routeId, driveFile.getDriveId().encodeToString());

        // The post-increment passes the current index. After startSync calls syncTrack(0),
        // syncIndex is 1, so this call uploads route 1 and leaves syncIndex at 2.
        activity.syncTrack(activity.syncIndex++);
    }
};
