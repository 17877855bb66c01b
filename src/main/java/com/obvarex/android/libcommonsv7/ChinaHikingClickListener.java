/*
 * Download handler for the ChinaHiking entry. It writes a locale-chosen link into the fragment's
 * shared intent and starts that intent through the fragment.
 */
package com.obvarex.android.libcommonsv7;

import android.net.Uri;
import android.view.View;

//点击下载时按语言打开对应的下载地址
class ChinaHikingClickListener implements View.OnClickListener {
    final AllappsFragment fragment;

    ChinaHikingClickListener(AllappsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        String url;
        // The flag is read on each tap, after onCreateView has set it.
        if (fragment.simplifiedChinese) {
            url = "https://www.apphost.example/downloads/ChinaHiking.apk";
            fragment.intent.setData(Uri.parse(url));
        } else {
            url = "https://play.google.com/store/apps/details?id=com.example.android.mytracks";
            fragment.intent.setData(Uri.parse(url));
        }

        // The shared intent now holds this listener's link, replacing any link an earlier tap set.
        fragment.startActivity(fragment.intent);
    }
}
