/*
 * Dialog button handler that opens the system location source settings with a plain startActivity,
 * so no result returns to the hosting activity.
 */
package com.privilia.android.chinahiking.record;

import android.content.DialogInterface;
import android.content.Intent;

class LocationSettingsClickListener implements DialogInterface.OnClickListener {
    final MainActivity4 activity;

    LocationSettingsClickListener(MainActivity4 mainActivity4) {
        this.activity = mainActivity4;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        this.activity.startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
    }
}
