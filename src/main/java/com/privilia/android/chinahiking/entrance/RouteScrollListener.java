/*
 * Ties list scrolling to the pull-to-refresh control and the soft keyboard. During scrolling,
 * refresh is enabled only while the first row is visible, unless the activity sets
 * refreshAlwaysEnabled, and any selection is cleared. A change in scroll state hides the keyboard.
 */
package com.privilia.android.chinahiking.entrance;

import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;

class RouteScrollListener implements AbsListView.OnScrollListener {
    final RouteGroupFragment routeList;

    RouteScrollListener(RouteGroupFragment routeList) {
        this.routeList = routeList;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        routeList.refreshLayout.setEnabled(routeList.activity.refreshAlwaysEnabled ? true : firstVisibleItem == 0);

        // Clears the row recorded by the click or long-press listeners.
        routeList.selectedPosition = -1;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // The keyboard is hidden only when an input method is active and some view has focus to
        // supply a window token.
        if (routeList.inputMethodManager.isActive()) {
            View v = routeList.activity.getCurrentFocus();
            if (v != null) {
                routeList.inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS); // HIDE_NOT_ALWAYS字段为2
            }
        }
    }
}
