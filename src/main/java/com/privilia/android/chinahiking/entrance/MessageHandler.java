package com.privilia.android.chinahiking.entrance;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.privilia.android.chinahiking.R;

class MessageHandler extends Handler {
	final AllRoutesFragment activity;
	
	MessageHandler(AllRoutesFragment aactivity){
		super();
		activity = aactivity;
	}
	
	@Override
	public void handleMessage(Message msg) {
		switch(msg.what) {
		case 67:
			Log.d("ChinaHiking", "MSG_CHECK_IS_DB_READY");
			
			if(activity.activity.trackDatabase != null) {
				if(activity.activity.trackDatabase.isDatabaseOpen()) {
					activity.routeDatabase = activity.activity.trackDatabase;
					
					/* Get the names of countries into an array. */
					activity.countryNames = activity.routeDatabase.getProvinces();
					
					/* Display loaded list of routes. */
					activity.displayRoutes(1, activity.selectedTab, activity.selectedTypeIndex);
					
					/*
					 * Request all routes if none are loaded yet,
					 * otherwise request only the newer routes.
					 */
					if(activity.sharedRoutes == null || activity.routeCount <= 0) {
						activity.requestAllRoutes();
					} else {
						activity.requestNewerRoutes();
					}
					break;
				}
			}
			
			/* Issue delayed message to check again. */ 
			activity.handler.sendEmptyMessageDelayed(67, 150L);
			break;
			
		case 68:
			/* Select the all-routes tab first if no tab is selected yet. */
			if(activity.selectedTab < 0) {
				activity.selectTab(R.id.tvAllRoutes);
				activity.selectedTab = 0;
			}
			activity.displayRoutes(5, activity.selectedTab, activity.selectedTypeIndex);			
			break;
			
		case 73:
			activity.stopRefreshing();
			break;
			
		case 78:
			activity.stopRefreshing();
			activity.processGlobalRoutesResponse(msg);
			break;
			
		case 79:
			activity.handleRoutesDownload(msg);
			activity.requestAllRoutes();
			break;
			
		case 198:
			activity.stopRefreshing();
			
			activity.activity.showToastResource(R.string.error_parsing_response);
			break;
			
		case 199:
			activity.activity.showToastResource(R.string.network_error);
			
			activity.stopRefreshing();
			break;
			
		default:
			Log.v("ChinaHiking", "Unhandled message: " + msg.what);
		}
	}
}
