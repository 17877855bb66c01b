package com.privilia.android.chinahiking;

import android.os.Message;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.privilia.android.chinahiking.bean.ResponseBean;

import java.io.IOException;

/**
 * Same flow as the generic JSON callback, with a fixed result code of 78.
 */
class GroupRoutesCallback implements e.j {
    final CloudClient owner;

    GroupRoutesCallback(CloudClient client) {
        owner = client;
    }

    @Override
    public void onFailure(e.i call, IOException e) {
        Log.e("ChinaHiking", "Failed to download shared group routes  ------");
        // Failure posts 199, and an unparsable body posts 198.
        if (owner.handler != null) {
            owner.handler.sendEmptyMessage(199);
        }
    }

    @Override
    public void onResponse(e.i call, e.Q response) throws IOException {
        if (!response.g()) {
            throw new IOException("Unexpected code " + response);
        }

        String resultStr = response.a().e();
        // The full response body is logged here at debug level.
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
