package com.privilia.android.chinahiking;

import android.view.View;
import android.widget.AdapterView;

import com.privilia.android.chinahiking.bean.GroupBean;

class GroupSpinnerListener implements AdapterView.OnItemSelectedListener {
    final RouteShareActivity activity;

    GroupSpinnerListener(RouteShareActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The spinner lists the names of activity.groups in the same order.
        activity.groupId = ((GroupBean) activity.groups.get(position)).getSgid();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
