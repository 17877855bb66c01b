/*
 * OkHttp callback for the star reviews download that reports through the owning CloudClient's
 * handler. A network failure or a non-2xx reply sends 199, a body that fastjson can't parse sends
 * 198, and a parsed ResponseBean goes out as the obj of what 79. Each send is skipped when the
 * handler is null.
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

class StarsReviewsCallback implements Callback {
    final CloudClient owner;

    StarsReviewsCallback(CloudClient client) {
        owner = client;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.e("ChinaHiking", "Failed to download stars reviews  ------");
        if (owner.handler != null) {
            owner.handler.sendEmptyMessage(199);
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // A non-2xx status is routed through onFailure, unlike a thrown exception, so the handler
        // still gets 199. The return stops the closed body from being read.
        if (!response.isSuccessful()) {
            response.close();
            onFailure(call, new IOException("Unexpected code " + response));
            return;
        }

        String resultStr = response.body().string();
        ResponseBean responseBean = null;
        try {
            responseBean = JSON.parseObject(resultStr, ResponseBean.class);
        } catch (JSONException ex) {
            Log.e("ChinaHiking", "JSONException", ex);
            responseBean = null;
        }

        // A null handler means the result is dropped without any message.
        if (owner.handler != null) {
            if (responseBean != null) {
                Message msg = owner.handler.obtainMessage(79, responseBean);
                owner.handler.sendMessage(msg);
            } else {
                owner.handler.sendEmptyMessage(198);
            }
        }
    }
}
