package com.privilia.android.chinahiking;

import android.util.Log;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;

import org.json.JSONObject;

/**
 * Qiniu completion of one photo upload: an uploaded photo is recorded locally so it is not sent
 * again, then 91 asks the activity for the next photo; a failed upload posts 89.
 */
class PhotoUploadCallback implements UpCompletionHandler {
    final RouteShareActivity activity;
    final String file;
    final double latitude;
    final double longitude;
    final long takeTime;

    PhotoUploadCallback(RouteShareActivity activity, String file, double latitude, double longitude, long takeTime) {
        this.activity = activity;
        this.file = file;
        this.latitude = latitude;
        this.longitude = longitude;
        this.takeTime = takeTime;
    }

    @Override
    public void complete(String key, ResponseInfo info, JSONObject response) {
        if (info.isOK()) {
            Log.d("ChinaHiking", "Qiniu: photo uploaded:" + key);
            if (activity.routeDb != null && activity.routeDb.isDatabaseOpen()) {
                activity.routeDb.saveUploadedPhotos(file, latitude, longitude, takeTime);
            }
            activity.messageHandler.sendEmptyMessage(91);
        } else {
            Log.e("ChinaHiking", "Qiniu: failed to upload photo:" + key + " " + info);
            activity.messageHandler.sendEmptyMessage(89);
        }
    }
}
