/*
 * Click handler for a PhotoActivity dialog. Its onClick body is empty, so a click runs no code of
 * its own.
 */
package com.privilia.android.chinahiking;

import android.content.DialogInterface;

class PhotoDialogClickListener implements DialogInterface.OnClickListener{
    final PhotoActivity activity;
    PhotoDialogClickListener(PhotoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
