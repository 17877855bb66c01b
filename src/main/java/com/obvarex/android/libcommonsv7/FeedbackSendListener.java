/*
 * Forwards send-button taps to the fragment's sendFeedback, which validates and uploads.
 */
package com.obvarex.android.libcommonsv7;

import android.view.View;

class FeedbackSendListener implements View.OnClickListener {
    final FeedbackFragment fragment;

    FeedbackSendListener(FeedbackFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.sendFeedback();
    }
}
