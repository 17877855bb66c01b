/*
 * Click handler that opens the Alipay payment screen, using the application context held by the
 * route list activity it is given.
 */
package com.privilia.android.chinahiking.entrance;

import android.content.Intent;
import android.view.View;

import com.privilia.android.chinahiking.pay.AlipayActivity;

class AlipayLaunchListener implements View.OnClickListener {
    final RouteListActivity activity;

    AlipayLaunchListener(RouteListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Launch Alipay activity
        Intent intentAlipay = new Intent(this.activity.appContext, AlipayActivity.class);
        // Started for a result, so the outcome comes back to that activity's result callback
        // tagged with request code 121.
        this.activity.startActivityForResult(intentAlipay, 121);
    }

}
