/*
 * OkHttp callback for the feedback request, invoked on an OkHttp thread rather than the UI thread.
 * Both paths end in FeedbackResultDialog, either directly or through the fragment's parser.
 */
package com.obvarex.android.libcommonsv7;

import android.util.Log;

import androidx.annotation.NonNull;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;

class FeedbackUploadCallback implements Callback {
    final FeedbackFragment fragment;

    FeedbackUploadCallback(FeedbackFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onFailure(@NonNull Call call, @NonNull IOException ex) {
        // The IOException is not logged; only this fixed message is.
        Log.e("libExampleCommonsv7", "Failed to upload a new group  ------");
        // Result -1 selects the failure branch of the dialog.
        fragment.activity.runOnUiThread(new FeedbackResultDialog(fragment, -1));
    }

    @Override
    public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
        // A non-2xx status goes to onFailure, which shows the failure dialog. Only a successful
        // body reaches parseFeedbackReply.
        if (!response.isSuccessful()) {
            // The body is closed here because this path never reads it. On the success path,
            // string() reads the body fully and closes it.
            response.close();
            onFailure(call, new IOException("Unexpected code " + response));
        } else {
            String responseString = response.body().string();
            Log.d("libExampleCommonsv7", "Succeed to receive reply from feedback:" + responseString);
            fragment.parseFeedbackReply(responseString);
        }
    }
}
