/*
 * Passes the reply to a group-join request made through CloudClient to that client's handler as a
 * message. A network failure sends 199. A body that can't be parsed as a ResponseBean sends 198. A
 * parsed reply goes out as message 75 with the bean attached. A non-2xx status closes the body and
 * throws, so it sends no message.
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

class GroupJoinCallback implements Callback {
    final CloudClient uploader;

    GroupJoinCallback(CloudClient uploader) {
        this.uploader = uploader;
    }
    @Override
    public void onFailure(Call call, IOException e) {
        Log.e("ChinaHiking", "Failed to upload joining a group  ------");
        if (uploader.handler != null) {
            uploader.handler
                    .sendEmptyMessage(199);
        }
    }
    @Override
    public void onResponse(Call call, Response response) throws IOException {
        if (!response.isSuccessful()) {
            response.body().close();
            throw new IOException("Unexpected code " + response);
        }
        ResponseBean responseBean;
        // The body is read once as a string here, and only that string is parsed below.
        String body = response.body().string();
        try {
            responseBean = JSON.parseObject(body, ResponseBean.class);
        } catch (JSONException e) {
            Log.e("ChinaHiking", "JSONException", e);
            // A null bean selects the 198 branch further down.
            responseBean = null;
        }
        if (uploader.handler != null) {
            Message msg;
            if (responseBean != null) {
                msg = uploader.handler.obtainMessage(
                        75,
                        responseBean);
                uploader.handler.sendMessage(msg);
            } else {
                uploader.handler
                        .sendEmptyMessage(198);
            }
        }
    }
}
