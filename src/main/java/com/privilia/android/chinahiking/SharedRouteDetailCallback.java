/*
 * Handles the shared route detail download. Network failures and statuses other than success both
 * post 199 to the client's handler, a parsed ResponseBean goes out under what 80, and a body that
 * cannot be parsed posts 198.
 */
package com.privilia.android.chinahiking;

import android.os.Message;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.privilia.android.chinahiking.bean.ResponseBean;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

class SharedRouteDetailCallback implements Callback {
    final CloudClient client;

    SharedRouteDetailCallback(CloudClient client) {
        this.client = client;
    }

    @Override public void onFailure(Call call, IOException e) {
        Log.e("ChinaHiking", "Failed to download SharedRouteDetail  ------");
        if (client.handler != null)
            client.handler.sendEmptyMessage(199); //failed to download shared routes
    }

    @Override public void onResponse(Call call, Response response) throws IOException {
        if (!response.isSuccessful()) {
            response.close();
            // Routing a bad status through onFailure gives the caller the same 199 message as a
            // network error, sent after the response has been closed.
            onFailure(call, new IOException("Unexpected code " + response));
            return;
        }
        String body = response.body().string();
        ResponseBean respBean = null;
        try {
            // A JSONException is only logged and leaves respBean null, which produces message 198
            // below.
            respBean = JSON.parseObject(body, ResponseBean.class);
        }catch (JSONException e) {
            Log.e("ChinaHiking", "JSONException", e);
        }
        if (client.handler != null){
            if (respBean != null) {
                Message msg = client.handler.obtainMessage(80, respBean);
                client.handler.sendMessage(msg);
            }else{
                client.handler.sendEmptyMessage(198); //wrong json received from the server
            }
        }
    }
}
