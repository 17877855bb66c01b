/*
 * OkHttp callback for a shared-route rename request. On failure it logs and, if the owning
 * CloudClient has a handler, sends it message 199; a response sends no message.
 */
package com.privilia.android.chinahiking;

import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

class RenameRouteCallback implements Callback {
    final CloudClient owner;

    RenameRouteCallback(CloudClient owner) {
        this.owner = owner;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.e("ChinaHiking", "Failed to rename shared route---");
        if (owner.handler != null) {
            owner.handler.sendEmptyMessage(199);
        }
    }

    @Override
    public void onResponse(Call call, Response response)
            throws IOException {
        try {
            if (!response.isSuccessful()) {
                throw new IOException("Unexpected code " + response);
            }
        } finally {
            response.close();
        }
    }
}
