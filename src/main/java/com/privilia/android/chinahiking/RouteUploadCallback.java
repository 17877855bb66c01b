/*
 * OkHttp callback for a route upload to CloudClient. It reports the outcome to the owner's handler
 * as a message: 199 on network failure, 82 carrying the parsed ResponseBean, or 198 when the body
 * cannot be parsed. Nothing is sent when the handler is null.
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

class RouteUploadCallback implements Callback
{

	final CloudClient owner;
	RouteUploadCallback(CloudClient owner)
	{
		this.owner = owner;
	}

	@Override
	public void onFailure(Call call, IOException e)
	{
		Log.e("ChinaHiking", "Failed to upload route ------");
		if (owner.handler != null)
		{
			owner.handler.sendEmptyMessage(199);
		}
	}

	@Override
	public void onResponse(Call call, Response response)
			throws IOException {
		// A non-success status closes the body before throwing, which releases the connection.
		if (!response.isSuccessful())
		{
			response.body().close();
			throw new IOException("Unexpected code " + response);
		}
		String result = response.body().string();

		ResponseBean res = null;
		try
		{
			// A JSONException is logged and leaves res null, which leads to message 198 below.
			res = JSON.parseObject(result, ResponseBean.class);
		}
		catch (JSONException jex)
		{
			Log.e("ChinaHiking", "JSONException", jex);
		}
		if (owner.handler != null)
		{
			if (res != null)
			{
				// The bean travels as the message's obj for the handler to read.
				Message msg = owner.handler.obtainMessage(82, res);
				owner.handler.sendMessage(msg);
			}
			else
			{
				owner.handler.sendEmptyMessage(198);
			}
		}
	}
}
