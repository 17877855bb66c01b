/*
 * Turns messages posted to a select-photos screen's handler into user feedback. Code 199 shows a
 * short network-error toast using the activity's context, and any other code is only logged.
 */
package com.privilia.android.chinahiking;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

class NetworkErrorHandler extends Handler {

    final SelectPhotosActivity activity;

    NetworkErrorHandler(SelectPhotosActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage( Message msg) {

        switch(msg.what) {
            case 199:
                ToastUtil.showToast(activity.context, R.string.network_error, Toast.LENGTH_SHORT);
                break;

            default:
                Log.v("ChinaHiking", "Unhandled message: " + msg.what);
        }
    }

}
