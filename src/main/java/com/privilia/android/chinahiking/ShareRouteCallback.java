/*
 * Receives the HTTP reply to sharing a route with a group and reports it to the owner
 * CloudClient's handler. A transport failure or non-success status sends 199. A body that is not a
 * parsable ResponseBean sends 198. On success, message 85 carries the parsed bean. With no handler
 * set, nothing is sent.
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

class ShareRouteCallback implements Callback {

    final CloudClient owner;

    ShareRouteCallback(CloudClient owner) {
        this.owner = owner;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.e("ChinaHiking", "Failed to share route to group ---");
        if (owner.handler != null) {
            owner.handler.sendEmptyMessage(199);
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // A non-success status closes the body and reuses onFailure so the handler still gets 199;
        // the return keeps the closed body from being read.
        if (!response.isSuccessful()) {
            response.body().close();
            onFailure(call, new IOException("Unexpected code " + response));
            return;
        }

        // Read data in the worker thread
        final String data = response.body().string();
        ResponseBean responseBean = null;
        try {
            responseBean = JSON.parseObject(data, ResponseBean.class);
        } catch (JSONException e) {
            Log.e("ChinaHiking", "JSONException", e);
        }

        if (owner.handler != null) {
            if (responseBean != null) {
                Message msg = owner.handler.obtainMessage(85, responseBean);
                owner.handler.sendMessage(msg);
            } else {
                owner.handler.sendEmptyMessage(198);
            }
        }
    }

}
