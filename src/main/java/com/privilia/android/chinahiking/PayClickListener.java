/*
 * Opens the Alipay payment screen from RoutePhotoActivity2 for a result, which comes back to the
 * activity's onActivityResult tagged with request code 121.
 */
package com.privilia.android.chinahiking;

import android.content.Intent;
import android.view.View;

import com.privilia.android.chinahiking.pay.AlipayActivity;

class PayClickListener implements View.OnClickListener {

    final RoutePhotoActivity2 activity;

    PayClickListener(RoutePhotoActivity2 activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        this.activity.startActivityForResult(new Intent(this.activity.context, AlipayActivity.class), 121);
    }
}
