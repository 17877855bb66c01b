/*
 * Calls RouteListActivity.onRoutePageSelected when the ViewPager selects the route page: index 2
 * when a leading page exists, index 1 otherwise. Scroll callbacks are ignored.
 */
package com.privilia.android.chinahiking.entrance;

import androidx.viewpager.widget.ViewPager;

class RouteListPageChangeListener 
	implements ViewPager.OnPageChangeListener 
	{

	final RouteListActivity activity;
	
	RouteListPageChangeListener(RouteListActivity activity){
		this.activity = activity;
	}
	
	@Override
	public void onPageScrollStateChanged(final int arg0) {
	}

	@Override
	public void onPageScrolled(final int arg0, final float arg1, final int arg2) {		
	}

	@Override
	public void onPageSelected(int arg0) {
		if ((activity.hasLeadingPage && arg0 == 2) || (!activity.hasLeadingPage && arg0 == 1)) {
			activity.onRoutePageSelected();
			return;
		}
	}

}
