/*
 * Keeps the save-route activity's route type in step with a selection widget: each pick stores a
 * numeric type code and shows the matching label from routeTypes, and clearing the selection
 * changes nothing.
 */
package com.privilia.android.chinahiking.record;

import android.view.View;
import android.widget.AdapterView;

class RouteTypeSelectListener implements AdapterView.OnItemSelectedListener {
	final SaveRouteInfoActivity activity;
	final String[] routeTypes;

	RouteTypeSelectListener(SaveRouteInfoActivity activity, String[] routeTypes) {
		this.activity = activity;
		this.routeTypes = routeTypes;
	}

	@Override
	public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
		// For example, position 0 gives 1001 and position 2 gives 1003.
		activity.typeIndex = position + 1001;// route type codes start at 1001
		activity.typeLabel.setText(routeTypes[position]);
	}

	@Override
	public void onNothingSelected(AdapterView<?> adapterView) {
	}
}
