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

class BroadcastCallback implements Callback {
    final CloudClient uploader;

    BroadcastCallback(CloudClient uploader) {
        this.uploader = uploader;
    }
    @Override
    public void onFailure(Call call, IOException e) {
        Log.e("ChinaHiking", "Failed to start/stop live broadcast  ------");
        if (uploader.handler != null) {
            uploader.handler
                    .sendEmptyMessage(199);
        }
    }
    @Override
    public void onResponse(Call call, Response response) throws IOException {
        if (!response.isSuccessful()) {
            throw new IOException("Unexpected code " + response);
        }
        ResponseBean responseBean;
        String body = response.body().string();
        try {
            responseBean = JSON.parseObject(body, ResponseBean.class);
        } catch (JSONException e) {
            Log.e("ChinaHiking", "JSONException", e);
            responseBean = null;
        }
        if (uploader.handler != null) {
            Message msg;
            if (responseBean != null) {
                msg = uploader.handler.obtainMessage(
                        98,
                        responseBean);
                uploader.handler.sendMessage(msg);
            } else {
                uploader.handler
                        .sendEmptyMessage(198);
            }
        }
    }
}
