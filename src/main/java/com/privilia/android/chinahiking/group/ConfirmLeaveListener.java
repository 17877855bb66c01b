/*
 * Handles the leave dialog's confirm button by asking the JoinGroupFragment behind the given
 * LeaveClickListener to leave the group captured when the dialog was built.
 */
package com.privilia.android.chinahiking.group;

import android.content.DialogInterface;

import com.privilia.android.chinahiking.bean.GroupBean;

class ConfirmLeaveListener implements DialogInterface.OnClickListener {

    final LeaveClickListener listener;
    final GroupBean group;

    ConfirmLeaveListener(LeaveClickListener listener,GroupBean group){
        this.listener = listener;
        this.group = group;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        listener.fragment.leaveGroup(group);
    }
}
