/*
 * Generic OkHttp callback that parses a JSON reply into a ResponseBean and hands it to the owning
 * CloudClient's handler. It differs from the fixed-purpose callbacks only in that the caller picks
 * the message what, and the URL is kept only for the failure log. On a network failure it sends
 * 199, when the body can't be parsed it sends 198, and on success it sends the bean under
 * messageWhat. Nothing is sent while the handler is null.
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

class JsonResponseCallback implements Callback {
    final CloudClient owner;
    final String requestUrl;
    final int messageWhat;

    JsonResponseCallback(CloudClient client, String url, int what) {
        owner = client;
        requestUrl = url;
        messageWhat = what;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.e("ChinaHiking", "Failed to request for " + requestUrl);
        if (owner.handler != null) {
            owner.handler.sendEmptyMessage(199);
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // On a non-2xx status the body is closed and an IOException is thrown back to OkHttp, so
        // no handler message is sent.
        if (!response.isSuccessful()) {
            response.body().close();
            throw new IOException("Unexpected code " + response);
        }

        String resultStr = response.body().string();
        ResponseBean responseBean = null;
        try {
            responseBean = JSON.parseObject(resultStr, ResponseBean.class);
        } catch (JSONException ex) {
            Log.e("ChinaHiking", "JSONException", ex);
            responseBean = null;
        }

        if (owner.handler != null) {
            if (responseBean != null) {
                Message msg = owner.handler.obtainMessage(messageWhat, responseBean);
                owner.handler.sendMessage(msg);
            } else {
                owner.handler.sendEmptyMessage(198);
            }
        }
    }
}
