/*
 * Opens a confirm dialog when a joined group's overflow icon is tapped, finding the group by the
 * position the adapter stored in the icon's tag; confirming leaves through ConfirmLeaveListener,
 * and cancelling does nothing.
 */
package com.privilia.android.chinahiking.group;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;

import com.privilia.android.chinahiking.R;
import com.privilia.android.chinahiking.bean.GroupBean;

class LeaveClickListener implements View.OnClickListener {

    final JoinGroupFragment fragment;

    LeaveClickListener(JoinGroupFragment groupFragment){
        fragment = groupFragment;
    }


    @Override
    public void onClick(View v) {
        // The view must be the row's ImageView carrying the Integer tag set by GroupListAdapter.
        int position = (Integer) ((ImageView) v).getTag();
        GroupBean group = (GroupBean) fragment.groups.get(position);
        // A null entry ends here without a dialog.
        if(group == null){
            return;
        }
        new AlertDialog.Builder(fragment.context)
                .setTitle(R.string.title_leave)
                .setMessage(fragment.getString(R.string.hint_leave_group,group.getGroupName()))
                .setPositiveButton(R.string.yes, new ConfirmLeaveListener(this,group))
                .setNegativeButton(R.string.cancel,new CancelLeaveListener(this))
                .create().show();
    }
}
