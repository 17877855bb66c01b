/*
 * OkHttp callback for the shared group routes request, which turns the outcome into a message on
 * the owning CloudClient's handler. A network failure sends what 199, a body that fastjson can't
 * parse into a ResponseBean sends 198, and a parsed bean is sent as the obj of what 78. Each
 * message is skipped when the handler is null.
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

class GroupRoutesCallback implements Callback {
    final CloudClient owner;

    GroupRoutesCallback(CloudClient client) {
        owner = client;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.e("ChinaHiking", "Failed to download shared group routes  ------");
        if (owner.handler != null) {
            owner.handler.sendEmptyMessage(199);
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // A non-2xx reply is closed and rethrown to OkHttp, so on this path the handler gets no
        // message at all.
        if (!response.isSuccessful()) {
            response.close();
            throw new IOException("Unexpected code " + response);
        }

        // The body is read in full as a string here, which also consumes and releases it.
        String resultStr = response.body().string();
        Log.d("ChinaHiking", "Succeed to download group routes:" + resultStr);
        ResponseBean responseBean = null;
        try {
            responseBean = JSON.parseObject(resultStr, ResponseBean.class);
        } catch (JSONException ex) {
            Log.e("ChinaHiking", "JSONException", ex);
            responseBean = null;
        }

        if (owner.handler != null) {
            if (responseBean != null) {
                Message msg = owner.handler.obtainMessage(78, responseBean);
                owner.handler.sendMessage(msg);
            } else {
                owner.handler.sendEmptyMessage(198);
            }
        }
    }
}
