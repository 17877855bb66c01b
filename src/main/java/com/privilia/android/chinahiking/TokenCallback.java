package com.privilia.android.chinahiking;

import android.util.Log;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

class TokenCallback implements e.j {

    final CloudClient client;

    TokenCallback(CloudClient client) {
        this.client = client;

    }

    @Override
    public void onFailure( e.i call, IOException e) {
        Log.e("ChinaHiking", "Failed to get token! ", e);
    }

    @Override
    public void onResponse( e.i call,  e.Q response) throws IOException {

        if (!response.g()) {
            Log.e("ChinaHiking", "Error of get token : " + response.a().e());
            throw new IOException("Unexpected code:" + response);
        }

        try {
            JSONObject jsonObject = new JSONObject((response.a()).e());
            //noinspection ConstantConditions
            client.sessionId = jsonObject.getString("tk");
            client.handler.sendEmptyMessage(83);

        } catch (JSONException e) {
            Log.e("ChinaHiking", "Exception of getting token:", e);
        }
    }


}
