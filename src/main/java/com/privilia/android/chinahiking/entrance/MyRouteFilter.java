/*
 * Filters the user's routes with a case-insensitive search on name or description and hands the
 * result to the adapter. performFiltering builds a new list of matches, or returns the full list
 * when the search text is empty. publishResults stores the result in MyApplication.myRoutes, gives
 * it to a MyRouteAdapter, turns off its ad row and asks it to redraw.
 */
package com.privilia.android.chinahiking.entrance;

import android.util.Log;
import android.widget.BaseAdapter;
import android.widget.Filter;

import com.privilia.android.chinahiking.MyApplication;
import com.privilia.android.chinahiking.bean.MyRouteBean;

import java.util.ArrayList;
import java.util.List;

public class MyRouteFilter extends Filter{
		
		private BaseAdapter adapter;
		private List<MyRouteBean> routes;
		private int routeCount;
		
		public MyRouteFilter(BaseAdapter adapter, List<MyRouteBean> routes){
			
			this.adapter = adapter;
			this.routes = routes;
			// Searches scan the first routeCount entries, the size captured when the filter was
			// built.
			this.routeCount = this.routes.size();
		}

		@Override
		protected FilterResults performFiltering(CharSequence searchTerms) {
			if(routes == null) return null;
			
			FilterResults searchResults = new FilterResults();                        
			if(searchTerms != null && searchTerms.length() != 0) {
				// The search text is lowercased once, so each lowercased name and description can
				// be tested with contains.
				searchTerms = searchTerms.toString().toLowerCase();
				List<MyRouteBean> results = new ArrayList<MyRouteBean>();
				for(int i = 0; i < routeCount; i ++) {
					MyRouteBean route = routes.get(i);
					// Routes with lid 0 or less are never found by a search, though they stay in
					// the unfiltered list. A null name or description simply does not match.
					if((route.getLid() > 0) && ((route.getRouteName() != null && route.getRouteName().toLowerCase().contains(searchTerms)) || (route.getRouteDesc() != null && route.getRouteDesc().toLowerCase().contains(searchTerms)))) {
						results.add(route);
					}
				}

				searchResults.values = results;
				searchResults.count = results.size();
				Log.d("ChinaHiking", "MyRoute search results:" + searchResults.count);
			}else{
				searchResults.values = routes;
				searchResults.count = routes.size();
			}                         

			return searchResults;
			
		}

		@Override
		protected void publishResults(CharSequence charSequence, FilterResults searchResults) {
			if(adapter instanceof MyRouteAdapter){
				MyApplication.myRoutes = (List<MyRouteBean>) searchResults.values;
				((MyRouteAdapter) adapter).setRoutes(MyApplication.myRoutes);
				((MyRouteAdapter) adapter).setAdPosition(-1);
				adapter.notifyDataSetChanged();
			}
		}				
	}
