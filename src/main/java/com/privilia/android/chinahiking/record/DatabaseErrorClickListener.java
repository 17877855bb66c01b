/*
 * Dialog button handler for a failed database open: on click it logs the error under the app's log
 * tag and then finishes the hosting activity.
 */
package com.privilia.android.chinahiking.record;

import android.content.DialogInterface;
import android.util.Log;

class DatabaseErrorClickListener implements DialogInterface.OnClickListener {
    final MainActivity4 activity;

    DatabaseErrorClickListener(MainActivity4 mainActivity4) {
        this.activity = mainActivity4;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        Log.e("ChinaHiking", "SQLException in open database ---");
        this.activity.finish();
    }
}
