/*
 * Shows the privacy policy page in a WebView with JavaScript and zoom enabled, and keeps each link
 * the page follows inside the same view.
 */
package com.privilia.android.chinahiking;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

public class ShowPrivacyActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_privacy);
        WebView wvPrivacy = findViewById(R.id.wvPrivacy);

        WebSettings webSettings = wvPrivacy.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        wvPrivacy.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (null != url) view.loadUrl(url);
                return true;
            }
        });
        wvPrivacy.loadUrl("https://app.example/privacy/cnhk/index.html?t=4");
    }

}
