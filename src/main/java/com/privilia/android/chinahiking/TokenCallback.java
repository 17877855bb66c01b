/*
 * OkHttp callback for a token request made by CloudClient. A successful response is parsed as
 * JSON, its "tk" string becomes the client's sessionId, and message 83 is then sent to the
 * client's handler. Failed calls and JSON errors are only logged, and no message is sent.
 */
package com.privilia.android.chinahiking;

import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

class TokenCallback implements Callback {

    final CloudClient client;

    TokenCallback(CloudClient client) {
        this.client = client;

    }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.e("ChinaHiking", "Failed to get token! ", e);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {

        if (!response.isSuccessful()) {
            // The body can be read only once, so the exception message below uses the response
            // object instead.
            Log.e("ChinaHiking", "Error of get token : " + response.body().string());
            throw new IOException("Unexpected code:" + response);
        }

        try {
            JSONObject jsonObject = new JSONObject(response.body().string());
            //noinspection ConstantConditions
            client.sessionId = jsonObject.getString("tk");
            // Sent after sessionId is assigned, so whatever handles message 83 already sees the
            // new value.
            client.handler.sendEmptyMessage(83);

        } catch (JSONException e) {
            Log.e("ChinaHiking", "Exception of getting token:", e);
        }
    }


}
