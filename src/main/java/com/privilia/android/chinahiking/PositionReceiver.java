/*
 * Broadcast receiver that copies each position broadcast into the fields of the
 * SendLocationActivity it was built with. When the activity is not paused, it also refreshes the
 * hint text.
 */
package com.privilia.android.chinahiking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

class PositionReceiver extends BroadcastReceiver {
    final SendLocationActivity activity;

    PositionReceiver(SendLocationActivity act) {
        activity = act;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.privilia.android.chinahiking.positionDisplay".equals(intent.getAction())) {
            // Every later step reads this Location, so the intent must carry the parcelable extra.
            activity.location = (Location) intent.getParcelableExtra("com.privilia.android.chinahiking.intentExtraName_position");
            activity.locationTime = activity.location.getTime();
            activity.latitude = (float) activity.location.getLatitude();
            activity.longitude = (float) activity.location.getLongitude();
            activity.accuracy  = ((int) activity.location.getAccuracy());
            // A time of 0 or less is treated as no fix and leaves the text unchanged. The accuracy
            // suffix appears only for a positive rounded accuracy, e.g. 12.7 m gives "   Accuracy:
            // 12" followed by unit.
            if (!activity.paused && activity.locationTime > 0) {
                activity.hintText.setText(activity.successText + " "
                        + HikingUtils.formatTimestampRelative(activity.locationTime, 19, true, "")
                        + (activity.accuracy > 0 ? "   Accuracy: " + activity.accuracy + activity.unit : ""));
            }
        }
    }
}
