/*
 * Download handler for the wqb entry. It sets the fragment's shared view intent to a direct APK
 * link for simplified Chinese, or to a store page otherwise, and starts it.
 */
package com.obvarex.android.libcommonsv7;

import android.net.Uri;
import android.view.View;

class WqbClickListener implements View.OnClickListener {
    final AllappsFragment fragment;

    WqbClickListener(AllappsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        String url;
        // AllappsFragment hides the wqb entry in every locale, so this runs only once that entry
        // is shown.
        if (fragment.simplifiedChinese) {
            url = "https://www.apphost.example/downloads/wqb.apk";
            fragment.intent.setData(Uri.parse(url));
        } else {
            url = "https://play.google.com/store/apps/details?id=com.example.android.wqb";
            fragment.intent.setData(Uri.parse(url));
        }

        fragment.startActivity(fragment.intent);
    }
}
