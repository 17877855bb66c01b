/*
 * Ties the scrolling of an AllRoutesFragment list to two other widgets: the swipe-to-refresh
 * gesture and the soft keyboard.
 */
package com.privilia.android.chinahiking.entrance;

import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;

class ScrollListener implements AbsListView.OnScrollListener {
    final AllRoutesFragment fragment;

    ScrollListener(AllRoutesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Refresh works at any scroll position when the activity sets refreshAlwaysEnabled;
        // otherwise it works only while row 0 is the first visible row.
        fragment.swipeRefreshLayout.setEnabled(fragment.activity.refreshAlwaysEnabled || firstVisibleItem == 0);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Every change of scroll state hides a shown keyboard from the focused view's window; with
        // no focused view nothing happens.
        if (fragment.inputMethodManager.isActive()) {
            View v = fragment.activity.getCurrentFocus();
            if (v != null) {
                fragment.inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }
}
