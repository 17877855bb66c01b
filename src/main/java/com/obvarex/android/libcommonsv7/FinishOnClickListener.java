/*
 * Success-dialog button handler. It finishes the host activity of the feedback fragment, reached
 * through the dialog that owns this listener.
 */
package com.obvarex.android.libcommonsv7;

import android.content.DialogInterface;

class FinishOnClickListener implements DialogInterface.OnClickListener {
    final FeedbackResultDialog owner;

    FinishOnClickListener(FeedbackResultDialog o) {
        owner = o;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.fragment.activity.finish();
    }
}
