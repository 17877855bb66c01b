package com.privilia.android.chinahiking.entrance;

import androidx.appcompat.widget.SearchView;

/**
 * Filters the route list of the page shown as the search text changes.
 */
class RouteSearchListener implements SearchView.OnQueryTextListener {
	final RouteListActivity activity;

	RouteSearchListener(RouteListActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onQueryTextChange(String text) {
		activity.filterRoutes(text);
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String text) {
		activity.filterRoutes(text);
		return false;
	}
}
