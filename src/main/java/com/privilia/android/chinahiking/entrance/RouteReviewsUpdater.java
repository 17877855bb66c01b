/*
 * A Runnable that writes star, review and share counts from a server response into the local route
 * table. It parses the message as a JSON array of StarsReviewsBean and updates each entry's row by
 * srid inside one transaction. It then sends message 68 to the fragment's handler.
 */
package com.privilia.android.chinahiking.entrance;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.privilia.android.chinahiking.bean.ResponseBean;
import com.privilia.android.chinahiking.bean.StarsReviewsBean;

import java.util.List;

class RouteReviewsUpdater implements Runnable {
    final RouteGroupFragment routeList;
    final ResponseBean response;

    RouteReviewsUpdater(RouteGroupFragment routeList, ResponseBean response) {
        this.routeList = routeList;
        this.response = response;
    }

    @Override
    public void run() {
        // A record count of zero or less skips parsing entirely.
        if (response.getRecordsNumber() > 0) {
            List<StarsReviewsBean> resultList;
            try {
                // On a parse failure the user sees an error message and nothing is written.
                resultList = JSON.parseArray(response.getMessage(), StarsReviewsBean.class);
            } catch (JSONException e) {
                Log.e("ChinaHiking", "JSONException", e);
                routeList.activity.showMessage("Error of parsing response of reviews.");
                return;
            }

            if (resultList.size() <= 0) {
                return;
            }
            // Nothing is written when the database is null or closed.
            if (routeList.routeDb == null || !routeList.routeDb.isDatabaseOpen()) {
                return;
            }

            // 更新stars和reviews
            routeList.routeDb.beginTransaction();
            for (StarsReviewsBean stats : resultList) {
                routeList.routeDb.execSql("update tInAppShareRoute set stars=" + stats.getStars()
                        + ",reviews=" + stats.getReviews()
                        + ",shares=" + stats.getShares()
                        + " where srid=" + stats.getSrid());
            }
            // Marking the transaction successful before ending it commits all updates together.
            routeList.routeDb.setTransactionSuccessful();
            routeList.routeDb.endTransaction();

            // The handler is notified only after a commit, never on the early returns.
            routeList.handler.sendEmptyMessage(68);
        }
    }
}
