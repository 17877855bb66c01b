/*
 * Handles child clicks in an ExpandableListView for a HelpActivity. onChildClick returns false, so
 * each click stays unhandled and the list's default behaviour applies.
 */
package com.privilia.android.chinahiking;

import android.view.View;
import android.widget.ExpandableListView;

class HelpChildClickListener implements ExpandableListView.OnChildClickListener {
   final HelpActivity activity;
   
   HelpChildClickListener(HelpActivity helpActivity) {
      activity=helpActivity;
   }

@Override
public boolean onChildClick(ExpandableListView parent, View v,
		int groupPosition, int childPosition, long id) {
	return false;
}
}
