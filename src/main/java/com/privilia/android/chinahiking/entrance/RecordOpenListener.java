/*
 * Opens the recording screen on any click by building an intent for MainActivity4 from the
 * fragment's activity and starting it through the fragment; the clicked view is not read.
 */
package com.privilia.android.chinahiking.entrance;

import android.content.Intent;
import android.view.View;

import com.privilia.android.chinahiking.record.MainActivity4;

class RecordOpenListener implements View.OnClickListener{
	
	final MyRouteListFragment fragment;

	RecordOpenListener(MyRouteListFragment fragment){
		this.fragment = fragment;
	}

	@Override
	public void onClick(View view) {
		Intent mIntent = new Intent(fragment.activity, MainActivity4.class);
		fragment.startActivity(mIntent);
	}
}
