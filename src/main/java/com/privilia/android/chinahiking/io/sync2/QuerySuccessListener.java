/*
 * Handles a successful restore query. It gives the result buffer to the activity, which keeps it
 * until restoreTrack or startRestore releases it. It logs each entry as "n/count", then starts the
 * restore loop.
 */
package com.privilia.android.chinahiking.io.sync2;

import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.tasks.OnSuccessListener;

import android.util.Log;

class QuerySuccessListener implements OnSuccessListener<MetadataBuffer> {
    final SyncAndRestoreActivity activity;

    QuerySuccessListener(SyncAndRestoreActivity activity) {
        this.activity = activity;
    }

        @Override
        public void onSuccess(MetadataBuffer data) {
        // Stored before the loop so that startRestore and restoreTrack can index into the same
        // buffer.
        activity.driveFileList = data;
        int c = data.getCount();
            int i = 0;
            for (Metadata m : data) {
                i++;
                Log.d("ChinaHiking", i+"/"+c+"  "+m.getTitle()+"; "+m.getMimeType() + ", "+ m.getModifiedDate());
            }
            activity.startRestore();
        }

};
