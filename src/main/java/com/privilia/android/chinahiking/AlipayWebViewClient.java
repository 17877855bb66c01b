package com.privilia.android.chinahiking;

import android.webkit.WebView;
import android.webkit.WebViewClient;

class AlipayWebViewClient extends WebViewClient {
    final AlipayActivity activity;
    AlipayWebViewClient(AlipayActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if(url != null){
            view.loadUrl(url);
        }
        return true;
    }
}
