/*
 * Applies downloaded star, review and share counts to stored shared routes. It parses the response
 * message as a JSON array, writes each entry into its row in one transaction, then posts message
 * 68 so the handler redraws the list. Runs as a Runnable that uses the fragment's database and
 * handler.
 */
package com.privilia.android.chinahiking.entrance;

import android.database.DatabaseUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.privilia.android.chinahiking.bean.ResponseBean;
import com.privilia.android.chinahiking.bean.StarsReviewsBean;

import java.util.List;

class ReviewsUpdateTask implements Runnable {
	final AllRoutesFragment activity;
	final ResponseBean response;
	
	ReviewsUpdateTask(AllRoutesFragment aactivity, ResponseBean aresponse) {
		activity = aactivity;
		response = aresponse;
	}
	
	@Override
	public void run() {
		if(response.getRecordsNumber() > 0) {
			List<StarsReviewsBean> starsReviews;
			try {
				// On a parse failure the user sees an error message and the database is left as it
				// was.
				starsReviews = JSON.parseArray(response.getMessage(), StarsReviewsBean.class);
			} catch(JSONException e) {
				Log.e("ChinaHiking", "JSONException", e);
				activity.activity.showMessage("Error of parsing response of reviews.");
				return;
			}
			
			if(starsReviews.size() > 0) {
				/* Save new stars and reviews into database. */
				if(activity.routeDatabase != null) {
					if(activity.routeDatabase.isDatabaseOpen()) {
						activity.routeDatabase.beginTransaction();
						for(StarsReviewsBean starReview: starsReviews) {
							// Every value, srid included, goes through sqlValue, so a null field
							// is written as the quoted text 'null'.
							String sql = "update tInAppShareRoute set stars=" + sqlValue(starReview.getStars()) +
									",reviews=" + sqlValue(starReview.getReviews()) +
									",shares=" + sqlValue(starReview.getShares()) +
									" where srid=" + sqlValue(starReview.getSrid());
							activity.routeDatabase.execSql(sql);
						}
						activity.routeDatabase.setTransactionSuccessful();
						activity.routeDatabase.endTransaction();
						
						/* Tell the handler that the route list was updated. */
						activity.handler.sendEmptyMessage(68);
					}
				}
			}
		}
	}
	
	/**
	 * String.valueOf turns the value into text, and sqlEscapeString wraps it in single quotes and
	 * doubles any quotes inside. For example, 4 becomes '4'.
	 */
	private static String sqlValue(Object value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}
}
