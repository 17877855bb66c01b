/*
 * Failure-dialog button handler. It re-enables the send button and clears the feedback text so the
 * user can write and send again, then dismisses the dialog.
 */
package com.obvarex.android.libcommonsv7;

import android.content.DialogInterface;

class ResetFormOnClickListener implements DialogInterface.OnClickListener {
    final FeedbackResultDialog owner;

    ResetFormOnClickListener(FeedbackResultDialog o) {
        owner = o;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.fragment.sendButton.setEnabled(true);
        owner.fragment.feedbackInput.setText("");
        dialog.dismiss();
    }
}
