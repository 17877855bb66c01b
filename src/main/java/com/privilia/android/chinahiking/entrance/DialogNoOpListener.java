/*
 * Dialog button listener that takes no action on any button; the activity reference it stores is
 * not read by it.
 */
package com.privilia.android.chinahiking.entrance;

import android.content.DialogInterface;

/**
 * No operation listener
 */
class DialogNoOpListener implements DialogInterface.OnClickListener {
    final RouteListActivity activity;

    DialogNoOpListener(RouteListActivity _activity) {
        this.activity = _activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        //Do nothing
    }
}
