/*
 * Shows one web page in a fragment: newInstance packs the page number and URL into the arguments
 * bundle, onCreate reads the URL back, and onCreateView builds a WebView that loads it.
 */
package com.obvarex.android.libcommonsv7;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

/**
 * One page of PrivacyAndAgreementActivity: a WebView showing the page's URL.
 */
public class PageFragment extends Fragment {
    private static final String ARG_PAGE = "page";
    private static final String ARG_URL = "url";

    private String url;

    /**
     * The framework recreates fragments through this constructor, which is why the URL travels in
     * the arguments bundle and not through a constructor parameter.
     */
    public PageFragment() {
        // Required empty public constructor
    }

    public static PageFragment newInstance(int page, String url) {
        PageFragment fragment = new PageFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, page);
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            url = getArguments().getString(ARG_URL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        if (url != null) {
            webView.loadUrl(url);
        }
        return webView;
    }
}
