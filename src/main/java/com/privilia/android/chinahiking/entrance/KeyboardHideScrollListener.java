/*
 * Hides the soft keyboard whenever the route list's scroll state changes. It reads the input
 * method manager and the activity from the fragment it was built with, and does nothing on
 * per-frame scroll callbacks.
 */
package com.privilia.android.chinahiking.entrance;

import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;

class KeyboardHideScrollListener implements AbsListView.OnScrollListener{
	
	final MyRouteListFragment fragment;

	KeyboardHideScrollListener(MyRouteListFragment fragment){
		this.fragment = fragment;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount){
	}
	
	//auto hide the keyboard when scrolling the myroute list.
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState){
		// The focus check is needed because the window token comes from the focused view, and with
		// nothing focused there is no token to pass.
		if(fragment.inputMethodManager.isActive() && fragment.activity.getCurrentFocus() != null){
			fragment.inputMethodManager.hideSoftInputFromWindow(fragment.activity.getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
}
