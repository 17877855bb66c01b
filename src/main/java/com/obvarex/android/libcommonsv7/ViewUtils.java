package com.obvarex.android.libcommonsv7;

import android.app.Activity;
import android.widget.ExpandableListView;

public class ViewUtils {

    /**
     * Moves the group indicator of the list to its right edge: from left dp to right dp before
     * the edge of the screen.
     */
    public static void adjustExpandableListView(Activity activity, ExpandableListView listView, int left, int right) {
        float density = activity.getResources().getDisplayMetrics().density;
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        listView.setIndicatorBounds(width - (int) Utils.dpToPx(density, left),
                width - (int) Utils.dpToPx(density, right));
    }
}
