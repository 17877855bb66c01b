/*
 * Forwards each Qiniu progress report to RouteShareActivity.updateProgress and ignores the key of
 * the file being uploaded.
 */
package com.privilia.android.chinahiking;

import com.qiniu.android.storage.UpProgressHandler;

class QiniuProgressHandler implements UpProgressHandler {
    final RouteShareActivity activity;

    QiniuProgressHandler(RouteShareActivity activity) {
        this.activity = activity;
    }

    @Override
    public void progress(String key, double percent) {
        activity.updateProgress(percent);
    }
}
