/*
 * Stores a shared route in the photo screen's local route store. It decompresses the route's gzip
 * point list into a flat comma-separated coordinate string held in activity.routeData. In one
 * transaction it writes that string, the markers and the photos to the tInAppShareRoute,
 * tShareRouteMarker and tShareRoutePhoto tables. On success the activity's handler gets message
 * 69. With no route data, a not-found toast is posted to the UI thread instead.
 */
package com.privilia.android.chinahiking;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.privilia.android.chinahiking.bean.LatLngBean;
import com.privilia.android.chinahiking.bean.MarkerBean;
import com.privilia.android.chinahiking.bean.PhotoBean;
import com.privilia.android.chinahiking.bean.SharedRouteBean;
import com.privilia.android.chinahiking.util.GzipUtils;

import java.io.IOException;
import java.util.List;

class ShareRouteTask implements Runnable {

    final RoutePhotoActivity3 activity;
    final SharedRouteBean route;

    ShareRouteTask(RoutePhotoActivity3 activity, SharedRouteBean route) {
        this.activity = activity;
        this.route = route;
    }

    // Doubles embedded double quotes so the value stays inside its SQL literal
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("\"", "\"\"");
    }

    @Override
    public void run() {
        String aid = route.getAid();
        String srid = String.valueOf(route.getSrid());
        List<MarkerBean> markerList = route.getMarkerList();
        List<PhotoBean> photoList = route.getPhotoList();
        // routeData is shared with the activity and holds, in turn, the compressed text, the
        // decompressed JSON, then the flat coordinate string.
        activity.routeData = route.getPoints();

        // An empty aid or empty points string stores the literal none as the route's points, so
        // the row is marked as having nothing to draw.
        if ("".equals(aid) || "".equals(activity.routeData)) {

            activity.routeData = "none";
            activity.routeStore.execSql("UPDATE tInAppShareRoute set points=\"none\" where srid=" + srid);
            activity.activity.runOnUiThread(new RouteNotFoundToast(this));

        } else {

            try {
                activity.routeData = GzipUtils.decompress(activity.routeData);
                Log.d("ChinaHiking", "points:" + activity.routeData);
            } catch (IOException e) {
                Log.e("ChinaHiking", "IOException", e);
                activity.routeData = "none";
                activity.activity.runOnUiThread(new RouteNotFoundToast(this));
                return;
            }

            // parse string points to JSON array
            List<LatLngBean> coordinates = JSON.parseArray(activity.routeData, LatLngBean.class);
            StringBuilder sb = new StringBuilder();
            // The counter puts a comma before every pair but the first; points (30.1, 120.2) and
            // (30.3, 120.4) give 30.1,120.2,30.3,120.4.
            int i = 0;
            for (LatLngBean latLngBean : coordinates) {
                if (i++ > 0) {
                    sb.append(",");
                }
                sb.append(latLngBean.getLatitude())
                        .append(",")
                        .append(latLngBean.getLongitude());
            }
            activity.routeData = sb.toString();

            //Start the transaction.
            activity.routeStore.beginTransaction();

            activity.routeStore.execSql("UPDATE tInAppShareRoute set points=\"" + activity.routeData + "\" where srid=" + srid);

            // insert into tShareRouteMarker
            for (MarkerBean markerBean : markerList) {
                // INSERT OR IGNORE skips a row that collides with an existing unique key instead
                // of failing the batch.
                activity.routeStore.execSql("INSERT OR IGNORE  into tShareRouteMarker(srid, " +
                        "lat, " +
                        "lng, " +
                        "markerDesc, " +
                        "color, " +
                        "makeTime) values (" +
                        srid + "," +
                        markerBean.getLatitude() + "," +
                        markerBean.getLongitude() + "," +
                        "\"" + escapeSql(markerBean.getTitle()) + "\"," +
                        markerBean.getColor() + "," +
                        markerBean.getMakeTime() + ")");
            }

            // insert into tShareRoutePhoto
            for (PhotoBean photoBean : photoList) {
                // The URL joins the chinahiking.photoHost system property (or its default), the
                // aid and the photo path, then appends the activity's photoWidth and photoHeight
                // to the query.
                String url = System.getProperty("chinahiking.photoHost", "http://images.routes.example") + "/" + aid + "/" + photoBean.getPath()+ "?imageView2/2/w/" + activity.photoWidth + "/h/" + activity.photoHeight;

                activity.routeStore.execSql("INSERT OR IGNORE  into tShareRoutePhoto(" +
                        "srid, " +
                        "lat, " +
                        "lng, " +
                        "path, " +
                        "takeTime, " +
                        "orientation) values (" +
                        srid + "," +
                        photoBean.getLatitude() + "," +
                        photoBean.getLongitude() + "," +
                        "\"" + escapeSql(url) + "\"," +
                        String.valueOf(photoBean.getTakeTime()) + "," +
                        photoBean.getOrientation() + ")");
            }

            activity.routeStore.setTransactionSuccessful();
            activity.routeStore.endTransaction();

            // Sent only after the transaction has ended.
            activity.handler.sendEmptyMessage(69);
        }

    }
}
