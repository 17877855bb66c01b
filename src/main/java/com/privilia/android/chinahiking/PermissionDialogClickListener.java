/*
 * Click handler for a PermissionActivity dialog. Its onClick body is empty, so a click runs no
 * code of its own.
 */
package com.privilia.android.chinahiking;

import android.content.DialogInterface;

class PermissionDialogClickListener implements DialogInterface.OnClickListener {
    final PermissionActivity activity;

    PermissionDialogClickListener(PermissionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
