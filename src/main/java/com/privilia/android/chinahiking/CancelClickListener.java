/*
 * Closes LongPressRouteListActivity with result code 0 and no data intent, so none of the edited
 * values are returned.
 */
package com.privilia.android.chinahiking;

import android.view.View;

class CancelClickListener implements View.OnClickListener {

    final LongPressRouteListActivity activity;

    CancelClickListener(LongPressRouteListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.setResult(0);
        activity.finish();
    }

}
