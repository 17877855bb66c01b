/*
 * Opens the long-press action screen when a route's image is tapped. It works out which followed
 * route was hit, loads that route's points from the database into the current shared route, and
 * starts the screen with request code 104. Follow is offered only when the route has points.
 */
package com.privilia.android.chinahiking.entrance;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.privilia.android.chinahiking.MyApplication;

class RouteClickListener implements View.OnClickListener {
	final AllRoutesFragment activity;
	
	RouteClickListener(AllRoutesFragment aactivity) {
		activity = aactivity;
	}
	
	@Override
	public void onClick(View v) {
		// The image's tag holds its row in the list, and that count includes the highlighted item,
		// which is not part of followedRoutes.
		int position = (Integer)((ImageView)v).getTag();
		
		if(position == activity.highlightPosition) {
			/* Do nothing if clicking the highlighted item. */
			return;
		}
		
		activity.scrollPosition = position;
		// A row after the highlighted item moves down by one, so with the highlight at 2 a tap at
		// row 5 selects index 4. Rows before the highlight keep their number.
		if(activity.highlightPosition >= 0) {
			if(position >= activity.highlightPosition) {
				activity.scrollPosition = position - 1;
			}
		}
		MyApplication.currentSharedRoute = MyApplication.followedRoutes.get(activity.scrollPosition);
				
		/* Load the route's points from the database. */
		String onePointLine = activity.routeDatabase.getSharedRoutePoints(MyApplication.currentSharedRoute.getSrid());
		MyApplication.currentSharedRoute.setPoints(onePointLine);
		
		/* The Follow menu is only offered when the route has points. */
		boolean showFollowMenu = (onePointLine.length() > 0);
		Log.d("ChinaHiking", "points:" + onePointLine.length() + ", show Follow menu:" + showFollowMenu);

		activity.longPressIntent.putExtra("com.privilia.android.chinahiking.intentExtraName_action", "action_longpress_routelist");
		activity.longPressIntent.putExtra("com.privilia.android.chinahiking.intentExtraName_action_type", (showFollowMenu) ?
				"shareAndFollowAndDelete" : "shareAndDelete");
		activity.longPressIntent.putExtra("com.privilia.android.chinahiking.intentExtraName_routeName", MyApplication.currentSharedRoute.getRouteName());
		activity.longPressIntent.putExtra("com.privilia.android.chinahiking.isMyOwnRoute", false);
		activity.startActivityForResult(activity.longPressIntent, 104);
	}
}
