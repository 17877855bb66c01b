package com.privilia.android.chinahiking.io.sync2;

import android.util.Log;

import com.privilia.android.chinahiking.HikingUtils;

class CreateFileSuccessListener implements c.c.b.a.f.d_2<com.google.android.gms.drive.d_2> {
    final SyncAndRestoreActivity activity;

    CreateFileSuccessListener(SyncAndRestoreActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a(com.google.android.gms.drive.d_2 driveFile) {
        Log.d("ChinaHiking", "Created: "+driveFile.a());

        HikingUtils.setPrefLong(activity.activity, "PREFS_BEGINTIME_LAST_ROUTE_SYNCED", activity.beginTime);
        if (activity.syncHelper != null)
            activity.syncHelper.updateDriveId(activity.routeId, driveFile.a().d());

        activity.syncTrack(activity.syncIndex++);
    }
};
