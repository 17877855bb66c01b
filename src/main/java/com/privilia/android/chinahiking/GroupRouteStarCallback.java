/*
 * Completes a route star upload: a network failure posts 199 to the client's handler, while a
 * successful reply is read and thrown away, so success sends no message.
 */
package com.privilia.android.chinahiking;

import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

class GroupRouteStarCallback implements Callback {
    final CloudClient client;

    GroupRouteStarCallback(CloudClient client) {
        this.client = client;
    }

    @Override public void onFailure(Call call, IOException e) {
        Log.e("ChinaHiking", "Failed to upload group route star  ------");
        if (client.handler != null)
            client.handler.sendEmptyMessage(199);
    }

    @Override public void onResponse(Call call, Response response) throws IOException {
        if (!response.isSuccessful()) {
            response.close();
            throw new IOException("Unexpected code " + response);
        }
        // Reading the body fully also closes it, which releases the connection.
        response.body().string();
    }
}
