/*
 * Does nothing when the leave dialog's cancel button is pressed; the dialog closes itself when any
 * button is pressed.
 */
package com.privilia.android.chinahiking.group;

import android.content.DialogInterface;

class CancelLeaveListener implements DialogInterface.OnClickListener {

    final LeaveClickListener listener;

    CancelLeaveListener(LeaveClickListener listener){
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
