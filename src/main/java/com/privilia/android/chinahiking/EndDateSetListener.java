/*
 * Receives the end date picked in the slide date-time picker, stores it as milliseconds in the
 * activity's endTime and shows it formatted in routeEndEdit; cancelling changes nothing.
 */
package com.privilia.android.chinahiking;

import java.util.Date;

class EndDateSetListener extends com.github.jjobes.slidedatetimepicker.SlideDateTimeListener {

    final LongPressRouteListActivity activity;

    EndDateSetListener(LongPressRouteListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDateTimeCancel() {
    }

    @Override
    public void onDateTimeSet(Date date) {
        activity.endTime = date.getTime();
        activity.routeEndEdit.setText(HikingUtils.formatTimestamp(activity.endTime, 19));
    }

}
