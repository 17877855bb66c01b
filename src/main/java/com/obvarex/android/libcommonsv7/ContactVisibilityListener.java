/*
 * Shows the contact and name rows of the feedback form while the reply box is checked, and hides
 * them when it is unchecked.
 */
package com.obvarex.android.libcommonsv7;

import android.view.View;
import android.widget.CompoundButton;

import com.privilia.android.chinahiking.R;

class ContactVisibilityListener implements CompoundButton.OnCheckedChangeListener{
    final FeedbackFragment fragment;

    ContactVisibilityListener(FeedbackFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int visibility = View.GONE;
        if (isChecked) {
            visibility = View.VISIBLE;
        }
        // Both rows are found through the fragment's mView, which onCreateView sets before
        // attaching this listener. The rows start hidden there.
        fragment.mView.findViewById(R.id.tlContact).setVisibility(visibility);
        fragment.mView.findViewById(R.id.tlName).setVisibility(visibility);
    }
}
