/*
 * A Runnable posted to the UI thread that shows a non-cancelable dialog with the feedback outcome.
 * Code 1 shows the success text, and its button finishes the activity. Any other code shows the
 * failure text, and its button reopens the form for another try.
 */
package com.obvarex.android.libcommonsv7;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.privilia.android.chinahiking.R;

class FeedbackResultDialog implements Runnable {
    final FeedbackFragment fragment;
    final int success;

    FeedbackResultDialog(FeedbackFragment activity, int result) {
        fragment = activity;
        success = result;
    }

    @Override
    public void run() {
        if (!fragment.isAdded()) return; // the screen closed before the reply came
        int msg;
        int button;
        DialogInterface.OnClickListener listener;
        if (success == 1) {
            msg = R.string.feedbackSuccess;
            button = R.string.confirm;
            listener = new FinishOnClickListener(this);
        } else {
            msg = R.string.feedbackFail;
            button = R.string.confirm;
            listener = new ResetFormOnClickListener(this);
        }
        // setCancelable(false) blocks back and outside taps, so the dialog closes only through its
        // button and one of the two listeners runs.
        new AlertDialog.Builder(fragment.activity).setTitle(fragment.getString(R.string.feedback))
                .setMessage(msg).setCancelable(false).setPositiveButton(fragment.getString(button), listener).create().show();
    }
}
