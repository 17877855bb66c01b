/*
 * OkHttp callback for a payment upload to CloudClient. A network failure sends message 199 to the
 * owner's handler, if one is set. A successful response is read and discarded.
 */
package com.privilia.android.chinahiking;

import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

class PaymentUploadCallback implements Callback
{

	final CloudClient owner;
	PaymentUploadCallback(CloudClient owner)
	{
		this.owner = owner;
	}
	@Override
	public void onFailure(Call call, IOException e)
	{
		Log.e("ChinaHiking", "Failed to upload payment ---");
		if (owner.handler != null)
		{
			owner.handler.sendEmptyMessage(199);
		}
	}
	@Override
	public void onResponse(Call call, Response response)
			throws IOException {
		// A non-success status closes the response before throwing, which releases its connection.
		if (!response.isSuccessful())
		{
			response.close();
			throw new IOException("Unexpected code " + response);
		}
		// The body is read in full but not parsed. No handler message is sent on success.
		response.body().string();
	}
}
