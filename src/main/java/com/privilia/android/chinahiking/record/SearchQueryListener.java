/*
 * Search box handler that ignores typing and, on submit, asks the activity to search the entered
 * address and then hides the keyboard.
 */
package com.privilia.android.chinahiking.record;

import android.widget.SearchView;

class SearchQueryListener implements SearchView.OnQueryTextListener {
    final MainActivity4 activity;

    SearchQueryListener(MainActivity4 mainActivity4) {
        this.activity = mainActivity4;
    }

    @Override
    public boolean onQueryTextChange(String str) {
        // False leaves text changes to the SearchView's default handling.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String str) {
        this.activity.searchAddress(str);
        this.activity.hideKeyboard();
        // True marks the submit as handled.
        return true;
    }
}
