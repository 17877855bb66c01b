/*
 * Routes messages from the shared CloudClient to BuildGroupFragment: build replies go to
 * handleResponse, network and parse errors become snackbars, and any other code is only logged.
 */
package com.privilia.android.chinahiking.group;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.privilia.android.chinahiking.R;

class BuildGroupHandler extends Handler{

    /**
     * Strong reference, so a queued message keeps the fragment reachable until it is handled.
     */
    final BuildGroupFragment fragment;

    BuildGroupHandler(BuildGroupFragment fragment){
        this.fragment = fragment;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 74: // response to building a group
                fragment.handleResponse(msg);
                break;
            case 199: // network error
                // The activity is read from the fragment when the message is handled, not when the
                // handler is created.
                GroupActivity activity = fragment.groupActivity;
                activity.showSnackbarResource(R.string.network_error);
                break;
            case 198: // response could not be parsed
                activity = fragment.groupActivity;
                activity.showSnackbarResource(R.string.error_parsing_response);
                break;
            default:
                Log.v("ChinaHiking","Unhandled message: " + msg.what);
                break;
        }
    }
}
