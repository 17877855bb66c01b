/*
 * Steps the PermissionActivity through its pages using pageIndex. The first tap swaps the privacy
 * text for the permission text and restyles the OK button. The second tap requests the missing
 * permissions. Later taps do nothing.
 */
package com.privilia.android.chinahiking;

import android.view.View;
import android.widget.TextView;

class PrivacyButtonListener implements View.OnClickListener {
    final PermissionActivity activity;
    PrivacyButtonListener(PermissionActivity activity){
        this.activity = activity;
    }
    @Override
    public void onClick(View view) {
        if (activity.pageIndex ==0) {
            activity.pageIndex = 1;
            activity.findViewById(R.id.llPrivacy).setVisibility(View.GONE);
            activity.findViewById(R.id.llPermission).setVisibility(View.VISIBLE);
            ((TextView)activity.findViewById(R.id.btnOk)).setText(R.string.button_understand);
            ((TextView)activity.findViewById(R.id.btnOk)).setTextColor(activity.getResources().getColor(R.color.statusbar_background));
        }else if(activity.pageIndex ==1){
            // pageIndex is set to 2 before the request, so further taps cannot request permissions
            // again.
            activity.pageIndex = 2;
            activity.requestMissingPermissions();
        }
    }
}
