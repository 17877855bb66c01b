/*
 * When the permission dialog closes by any means, this logs that storage or location permission is
 * missing and finishes the PermissionActivity.
 */
package com.privilia.android.chinahiking;

import android.content.DialogInterface;
import android.util.Log;

class PermissionDismissListener implements DialogInterface.OnDismissListener{
    final PermissionActivity activity;
    PermissionDismissListener(PermissionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Log.e("ChinaHiking", "storage permission or location permission is not granted ---");
        activity.finish();
    }
}
