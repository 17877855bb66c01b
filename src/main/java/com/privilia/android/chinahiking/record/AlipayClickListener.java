/*
 * Click handler that opens the Alipay payment screen from the hosting activity and waits for its
 * result under request code 121, which the activity's result handling must match.
 */
package com.privilia.android.chinahiking.record;

import android.content.Intent;
import android.view.View;

import com.privilia.android.chinahiking.pay.AlipayActivity;

class AlipayClickListener implements View.OnClickListener {
    final MainActivity4 activity;

    AlipayClickListener(MainActivity4 mainActivity4) {
        this.activity = mainActivity4;
    }

    @Override
    public void onClick(View view) {
        this.activity.startActivityForResult(new Intent(this.activity.context, AlipayActivity.class), 121);
    }
}
