package com.privilia.android.chinahiking.entrance;

import android.view.View;
import android.widget.ImageView;

import com.privilia.android.chinahiking.HikingUtils;
import com.privilia.android.chinahiking.MyApplication;
import com.privilia.android.chinahiking.bean.MyRouteBean;

import java.util.List;

/**
 * Handles taps on a row's overflow icon. The tag holds the row position, and rows at or after
 * adPosition map one back, e.g. adPosition 2 and tag 5 select route 4. Nothing happens for
 * that row itself or when no routes are loaded.
 */
class RouteItemClickListener2 implements View.OnClickListener{
	
	final MyRouteListFragment fragment;

	RouteItemClickListener2(MyRouteListFragment fragment){
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v){
		Integer rank = (Integer)((ImageView) v).getTag();
        List<MyRouteBean>  routeList = MyApplication.myRoutes;
        if(routeList != null && routeList.size() > 0 && rank != fragment.adPosition) {
          	// An expired trial shows a notice instead of the menu.
          	if(HikingUtils.isPastDeadline(fragment.activity)){
          		fragment.activity.showTrialExpired();
          		return;
          	}           
          	
          	fragment.selectedIndex = fragment.adPosition>=0 && rank >= fragment.adPosition ? rank -1 : rank;
        	fragment.selectedRoute = MyApplication.myRoutes.get(fragment.selectedIndex);
        	
        	MyApplication.currentRoute = fragment.selectedRoute;
            fragment.longPressIntent.putExtra("com.privilia.android.chinahiking.intentExtraName_action", "action_longpress_routelist");
            fragment.longPressIntent.putExtra("com.privilia.android.chinahiking.intentExtraName_routeName", fragment.selectedRoute.getRouteName());
            fragment.longPressIntent.putExtra("com.privilia.android.chinahiking.intentExtraName_routeDesc", fragment.selectedRoute.getRouteDesc());
            fragment.longPressIntent.putExtra("com.privilia.android.chinahiking.intentExtraName_routeType1", fragment.selectedRoute.getRouteType());
            fragment.longPressIntent.putExtra("com.privilia.android.chinahiking.isMyOwnRoute", true);//using a flag.
            // The menu's result returns under request code 104.
            fragment.startActivityForResult(fragment.longPressIntent, 104);
        }
	}
}
