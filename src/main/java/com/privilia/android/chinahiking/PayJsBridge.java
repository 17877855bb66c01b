/*
 * Exposes confirm to the payment page's JavaScript. Flag "0" shows the failure hint, sets
 * RESULT_CANCELED and finishes the activity. Flag "1" shows the success hint, sets unlockMode to 2
 * and calls requestCheck. Any other flag does nothing.
 */
package com.privilia.android.chinahiking;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.privilia.android.chinahiking.pay.MyPayjsActivity;

public class PayJsBridge {
    final MyPayjsActivity activity;
    public PayJsBridge(MyPayjsActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public  void confirm(String flag){
        if("0".equals(flag)){
            activity.showMessage(activity.getString(R.string.hint_failed_pay));
            activity.setResult(Activity.RESULT_CANCELED);
            activity.finish();
        }else if("1".equals(flag)){
            activity.showMessage(activity.getString(R.string.hint_succeed_pay));
            activity.unlockMode = 2;
            activity.requestCheck();
        }
    }
}
