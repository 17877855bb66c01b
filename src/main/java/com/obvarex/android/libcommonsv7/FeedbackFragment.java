/*
 * Collects feedback text plus an optional name and contact, and sends them as query parameters of
 * an OkHttp GET request. FeedbackSendListener sends taps to sendFeedback, which validates,
 * disables the button, queues the request and may open a share chooser. FeedbackUploadCallback
 * receives the reply on an OkHttp thread and calls parseFeedbackReply, which posts
 * FeedbackResultDialog to the UI thread. The helper classes rely on activity, set in onAttach, and
 * on mView, set in onCreateView.
 */
package com.obvarex.android.libcommonsv7;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.privilia.android.chinahiking.R;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackFragment extends Fragment {
    /**
     * A single static client shared by every instance of this fragment, so its connection pool and
     * threads are reused across sends.
     */
    private static final OkHttpClient httpClient = new OkHttpClient();

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String argument1;
    private String argument2;

    private EditText nameInput, contactInput;
    /**
     * Package-visible because ResetFormOnClickListener clears this field and re-enables sendButton
     * after a failed send.
     */
    EditText feedbackInput;
    private CheckBox shareCheckBox, replyCheckBox;
    Button sendButton;

    /**
     * Host activity, taken in onAttach. It is used for toasts, strings and the device id, and for
     * running the result dialog on the UI thread.
     */
    Activity activity;
    View mView;

    private Intent shareIntent;

    public FeedbackFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            argument1 = getArguments().getString(ARG_PARAM1);
            argument2 = getArguments().getString(ARG_PARAM2);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_feedback, container, false);

        nameInput = mView.findViewById(R.id.etName);
        contactInput = mView.findViewById(R.id.etContact);
        feedbackInput = mView.findViewById(R.id.etFeedback);
        replyCheckBox = mView.findViewById(R.id.cbxReply);
        shareCheckBox = mView.findViewById(R.id.cbxShare);
        sendButton = mView.findViewById(R.id.btnSend);

        // The share box and both contact rows start hidden; checking the reply box brings the rows
        // back.
        shareCheckBox.setVisibility(View.GONE);
        mView.findViewById(R.id.tlContact).setVisibility(View.GONE);
        mView.findViewById(R.id.tlName).setVisibility(View.GONE);

        sendButton.setOnClickListener(new FeedbackSendListener(this));
        replyCheckBox.setOnCheckedChangeListener(new ContactVisibilityListener(this));
        contactInput.setOnFocusChangeListener(new AccountPickerListener(this));

        // Rebuilt with each view. shareFeedback only adds the text extra before each use.
        shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        return mView;
    }

    /**
     * Takes the text from the first '{' through the first '}' and reads its "total" field as the
     * result code. For example, ok{"total":1} yields 1. Any failure leaves -1. A missing '{' makes
     * substring throw IndexOutOfBoundsException, and a malformed object or a missing key throws
     * JSONException.
     */
    final void parseFeedbackReply(String response) {
        int starts = response.indexOf('{');
        int ends = response.indexOf('}') + 1;
        String responseJson;
        int result = -1;
        try {
            responseJson = response.substring(starts, ends);
            JSONObject jsonObject = new JSONObject(responseJson);
            result = (int) jsonObject.get("total");
        } catch (IndexOutOfBoundsException | JSONException e) {
            //do nothing
        }

        final int success = result;

        // This runs on an OkHttp worker thread, so the dialog is posted to the UI thread. Any code
        // other than 1 shows the failure message.
        activity.runOnUiThread(new FeedbackResultDialog(this, success));
    }

    /**
     * Builds the URL by hand. The host comes first, then app name, version, device id and build
     * fingerprint, then the three user texts URL-encoded as UTF-8. The request is queued without
     * waiting for it.
     */
    private void submitFeedback(String name, String contact, String feedback) {
        //build the feedback request URL
        StringBuilder requestURL = new StringBuilder(1000);

        // When the chinahiking.feedbackHost system property is set, it replaces the default host;
        // the path is then appended.
        requestURL.append(System.getProperty("chinahiking.feedbackHost", "https://www.apphost.example")).append("/z3/jsp2/androidFeedback.jsp");
        requestURL.append("?ap=").append(getString(R.string.app_name_en));
        requestURL.append("&v=").append(getString(R.string.app_version));
        requestURL.append("&im=").append(AppUtils.getDeviceId(activity));
        requestURL.append("&fp=").append(android.os.Build.FINGERPRINT);
        // URLEncoder turns spaces into + and escapes reserved characters, so "a b&c" becomes
        // "a+b%26c" and cannot split the query. If the encoding throws, nothing is sent and the
        // button stays disabled.
        try {
            requestURL.append("&nm=").append(URLEncoder.encode(name,"UTF-8"))
                    .append("&p=").append(URLEncoder.encode(contact,"UTF-8"))
                    .append("&fb=").append(URLEncoder.encode(feedback,"UTF-8"));
        } catch (UnsupportedEncodingException ex) {
            Log.e("libExampleCommonsv7","UnsupportedEncodingException",ex);
            return;
        }

        Log.d("libExampleCommonsv7",requestURL.toString());

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(requestURL.toString());
        Request request = requestBuilder.build();

        // enqueue runs the call off the UI thread and reports to FeedbackUploadCallback, which
        // leads to the result dialog.
        httpClient.newCall(request).enqueue(new FeedbackUploadCallback(this));
    }

    /**
     * Prefixes the feedback with the app name in brackets, for example "[AppName]great app", and
     * opens the system chooser with the share title.
     */
    private void shareFeedback(String feedback) {
        String shareTitle=activity.getString(R.string.share);
        String content="[" + activity.getString(R.string.app_name) + "]" + feedback;

        shareIntent.putExtra(Intent.EXTRA_TEXT, content);
        startActivity(Intent.createChooser(shareIntent, shareTitle));
    }

    /**
     * Blank feedback, after cleanText, only shows a toast and moves focus back to the field.
     * Otherwise the button is disabled before the request is queued, so further taps cannot queue
     * a second send. ResetFormOnClickListener re-enables it after a failure.
     */
    final void sendFeedback() {
        String name=AppUtils.cleanText(nameInput.getText().toString());
        String contact=AppUtils.cleanText(contactInput.getText().toString());
        String feedback=AppUtils.cleanText(feedbackInput.getText().toString());

        if("".equals(feedback)) {
            Toast.makeText(activity,R.string.emptyFeedback,Toast.LENGTH_SHORT).show();
            feedbackInput.requestFocus();
        } else {
            sendButton.setEnabled(false);
            submitFeedback(name, contact, feedback);

            // Sharing starts alongside the upload, not after its result.
            if (shareCheckBox.isChecked()) {
                shareFeedback(feedback);
            }
        }
    }

    /**
     * Receives the account chooser's result for request code 11, the code AccountPickerListener
     * uses. A cancelled pick returns a non-OK code and leaves the contact field as it was.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 11 && resultCode == Activity.RESULT_OK) {
            String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            contactInput.setText(accountName);
        }
    }

    /**
     * activity is captured here, before onCreateView. Every later use, including the network
     * callbacks, depends on it being set.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        activity=getActivity();
    }
}
