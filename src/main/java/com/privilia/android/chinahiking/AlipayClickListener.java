/*
 * Click handler that starts AlipayActivity for a result from the stored SendLocationActivity,
 * building the Intent with that activity's context field and using request code 121.
 */
package com.privilia.android.chinahiking;

import android.content.Intent;
import android.view.View;

import com.privilia.android.chinahiking.pay.AlipayActivity;

/**
 * opens the Alipay payment screen
 */
class AlipayClickListener implements View.OnClickListener {
    final SendLocationActivity activity;

    AlipayClickListener(SendLocationActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onClick(View view) {
        activity.startActivityForResult(new Intent(activity.context, AlipayActivity.class), 121);
    }
}
