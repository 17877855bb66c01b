/*
 * Narrows a list of shared routes to those whose route name, owner name or description contains
 * the query, ignoring case, then hands the result to a RouteListAdapter and stores it in an
 * application-wide list. The filter type chooses the target: 1 writes MyApplication.sharedRoutes,
 * 2 writes MyApplication.followedRoutes. setRoutes swaps the source list used by later passes.
 * Android's Filter runs performFiltering on a worker thread and then publishResults on the UI
 * thread.
 */
package com.privilia.android.chinahiking.entrance;

import android.util.Log;
import android.widget.BaseAdapter;
import android.widget.Filter;

import com.privilia.android.chinahiking.MyApplication;
import com.privilia.android.chinahiking.bean.SharedRouteBean;

import java.util.ArrayList;
import java.util.List;

public class RouteFilter extends Filter {
    private BaseAdapter adapter;
    private List<SharedRouteBean> routes;
    /**
     * 1 means group search and 2 means all search; other values filter but publish nothing.
     */
    private int filterType;

    public RouteFilter(BaseAdapter adapter, List<SharedRouteBean> routes, int filterType) {
        this.adapter = adapter;
        this.routes = routes;
        this.filterType = filterType;
    }

    public void setRoutes(List<SharedRouteBean> routes) {
        this.routes = routes;
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        // With no source list yet, no results object is built.
        if (this.routes == null) return null;

        FilterResults results = new FilterResults();

        // An empty or null query returns the source list itself, unfiltered, so routes with srid
        // of zero or less stay in.
        if (constraint == null || constraint.length() == 0) {
            results.values = this.routes;
            results.count = this.routes.size();
        } else {
            String prefixString = constraint.toString().toLowerCase();
            List<SharedRouteBean> filteredRoutes = new ArrayList<>();

            int count = routes.size();
            for (int i = 0; i < count; i++) {
                SharedRouteBean route = routes.get(i);
                // For any non-empty query, routes whose srid is zero or negative are dropped; e.g.
                // query "lake" skips a route with srid 0 named "Lake Loop".
                if (route.getSrid() <= 0) continue;
                if (route.getRouteName().toLowerCase().contains(prefixString) ||
                        route.getMyName().toLowerCase().contains(prefixString) ||
                        route.getRouteDesc().toLowerCase().contains(prefixString)) {
                    filteredRoutes.add(route);
                }
            }

            results.values = filteredRoutes;
            results.count = filteredRoutes.size();
            if (filterType == 1) // Group search
                Log.d("ChinaHiking", "Group search results:" + results.count);
            else if (filterType == 2) // All search
                Log.d("ChinaHiking", "All search results:" + results.count);
        }
        return results;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        if (filterType == 1) { // Group search
            MyApplication.sharedRoutes = (List<SharedRouteBean>) results.values;
            ((RouteListAdapter) this.adapter).setRoutes(MyApplication.sharedRoutes);
            ((RouteListAdapter) this.adapter).setAdPosition(-1);
            this.adapter.notifyDataSetChanged();
        } else if (filterType == 2) { // All search
            MyApplication.followedRoutes = (List<SharedRouteBean>) results.values;
            ((RouteListAdapter) this.adapter).setRoutes(MyApplication.followedRoutes);
            ((RouteListAdapter) this.adapter).setAdPosition(-1);
            this.adapter.notifyDataSetChanged();
        }
    }

}
