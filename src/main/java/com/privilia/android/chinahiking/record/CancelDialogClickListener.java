/*
 * Dialog button handler that keeps a reference to the hosting activity but takes no action of its
 * own when clicked.
 */
package com.privilia.android.chinahiking.record;

import android.content.DialogInterface;

class CancelDialogClickListener implements DialogInterface.OnClickListener {
    final MainActivity4 activity;

    CancelDialogClickListener(MainActivity4 mainActivity4) {
        this.activity = mainActivity4;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
    }
}
