/*
 * Click listener that does nothing, holding a route list activity reference it never uses.
 */
package com.privilia.android.chinahiking.entrance;

import android.view.View;

class ViewNoOpListener implements View.OnClickListener {
    final RouteListActivity activity;

    ViewNoOpListener(RouteListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        //Do nothing
    }
}
