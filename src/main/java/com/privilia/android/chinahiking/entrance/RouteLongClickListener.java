package com.privilia.android.chinahiking.entrance;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.privilia.android.chinahiking.MyApplication;

class RouteLongClickListener implements AdapterView.OnItemLongClickListener {
	final AllRoutesFragment activity;
	
	RouteLongClickListener(AllRoutesFragment aactivity) {
		activity = aactivity;
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View v,
			int position, long id) {
		activity.activity.logEvent("LongClickAllTracksList");
		
		if(position == activity.highlightPosition) {
			/* Do nothing if clicking the highlighted item. */
			return true;
		}
		
		/*
		 * Set up which route is selected.
		 * However, since the highlighted item is not in the route list, so scrollPosition only correspond to the list index.
		 * Shift the position accordingly when the position is greater than or equal to the highlighted position.
		 */
		activity.scrollPosition = position;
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
		
		return true;	
	}
}
