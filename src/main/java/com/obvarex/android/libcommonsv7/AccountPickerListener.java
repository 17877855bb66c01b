/*
 * Opens the platform account chooser, limited to the "com.google" account type, when the feedback
 * form's contact field gains focus while empty. The picked name comes back through
 * FeedbackFragment.onActivityResult.
 */
package com.obvarex.android.libcommonsv7;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

class AccountPickerListener implements View.OnFocusChangeListener {
    final FeedbackFragment fragment;

    AccountPickerListener(FeedbackFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // A field that already holds text, whether typed or filled by an earlier pick, does not
        // reopen the chooser.
        if (hasFocus && (((EditText) view).getText().toString().length() == 0)) {
            try {
                Intent intent =
                        com.google.android.gms.common.AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"}, false, null, null, null, null);
                // Request code 11 must match the check in FeedbackFragment.onActivityResult, or
                // the result is ignored.
                fragment.startActivityForResult(intent, 11);
            } catch (ActivityNotFoundException e) {
                //do nothing
            }
        }
    }
}
