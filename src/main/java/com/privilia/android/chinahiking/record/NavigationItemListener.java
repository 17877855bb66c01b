/*
 * Bottom navigation handler that switches the hosting activity's visible panel between details,
 * the route or marker list, and the map. Chart auto-refresh is switched on only for the details
 * panel and off for the other two, always behind a null check on the chart helper. The list panel
 * also replays the saved list choice by clicking the matching tab view.
 */
package com.privilia.android.chinahiking.record;

import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.privilia.android.chinahiking.HikingUtils;
import com.privilia.android.chinahiking.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

class NavigationItemListener implements BottomNavigationView.OnNavigationItemSelectedListener {
    final MainActivity4 activity;

    NavigationItemListener(MainActivity4 mainActivity4) {
        this.activity = mainActivity4;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        int i;
        switch (menuItem.getItemId()) {
            case R.id.navigation_details:
                this.activity.showPanel(R.id.llDetails);
                if (this.activity.chartHelper != null) {
                    this.activity.chartHelper.setAutoRefresh(true);
                }
                // Returning true lets the bottom bar show this item as selected.
                return true;
            case R.id.navigation_list:
                this.activity.showPanel(R.id.rlRouteMarkerList);
                if (this.activity.chartHelper != null) {
                    this.activity.chartHelper.setAutoRefresh(false);
                }
                AppCompatActivity appCompatActivity;
                // A stored 0, which is also the default when the preference is unset, selects the
                // route list; any other value selects the marker list.
                if (HikingUtils.getPrefInt(this.activity.context, "PREFS_TRACKLIST_MARKERLIST_SELECTION", 0) == 0) {
                    appCompatActivity = this.activity;
                    i = R.id.tvRouteList;
                } else {
                    appCompatActivity = this.activity;
                    i = R.id.tvMarkerList;
                }
                // performClick fires the tab view's own click handler as if the user had tapped
                // it, so the list tab goes through the same path as a manual choice.
                appCompatActivity.findViewById(i).performClick();
                return true;
            case R.id.navigation_map:
                this.activity.showPanel(R.id.flMap);
                if (this.activity.chartHelper != null) {
                    this.activity.chartHelper.setAutoRefresh(false);
                }
                return true;
            // Unknown item ids return false, so the bar leaves its selection unchanged.
            default:
                return false;
        }
    }
}
