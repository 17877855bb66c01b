/*
 * Dialog button handler that starts the activity's stored power-usage intent, so that field must
 * be set before this button can be pressed.
 */
package com.privilia.android.chinahiking.record;

import android.content.DialogInterface;

class StartIntentClickListener implements DialogInterface.OnClickListener {
    final MainActivity4 activity;

    StartIntentClickListener(MainActivity4 mainActivity4) {
        this.activity = mainActivity4;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        this.activity.startActivity(this.activity.powerUsageIntent);
    }
}
