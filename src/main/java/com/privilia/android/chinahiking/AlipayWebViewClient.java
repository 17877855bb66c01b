/*
 * Keeps every link the payment page follows inside this WebView by loading it here and reporting
 * it as handled, so the page never hands navigation to another app.
 */
package com.privilia.android.chinahiking;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.privilia.android.chinahiking.pay.MyPayjsActivity;

public class AlipayWebViewClient extends WebViewClient {
    final MyPayjsActivity activity;
    public AlipayWebViewClient(MyPayjsActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if(url != null){
            // A null URL loads nothing, but the method still returns true, so that navigation is
            // simply dropped.
            view.loadUrl(url);
        }
        return true;
    }
}
