package com.privilia.android.chinahiking.entrance;

import android.view.View;
import android.widget.AdapterView;

import com.privilia.android.chinahiking.MyApplication;

class ItemClickListener implements AdapterView.OnItemClickListener {
    final AllRoutesFragment fragment;

    ItemClickListener(AllRoutesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A tap on the ad row does nothing; rows after it map one route back.
        if (position == fragment.highlightPosition) {
            return;
        }
        fragment.scrollPosition = position;
        if (fragment.highlightPosition >= 0 && position >= fragment.highlightPosition) {
            fragment.scrollPosition = position - 1;
        }

        MyApplication.currentSharedRoute = MyApplication.followedRoutes.get(fragment.scrollPosition);
        MyApplication.currentRouteStarred = fragment.starReviews.contains(MyApplication.currentSharedRoute.getSrid());
        // The result comes back under request code 110, which redraws the list.
        fragment.startActivityForResult(fragment.photoIntent, 110);
    }
}
