/*
 * Receives the start date picked in the slide date-time picker, stores it as milliseconds in
 * beginTime and shows it in routeStartEdit. ConfirmClickListener later requires it to be before
 * endTime.
 */
package com.privilia.android.chinahiking;

import java.util.Date;

class StartDateSetListener extends com.github.jjobes.slidedatetimepicker.SlideDateTimeListener {

    final LongPressRouteListActivity activity;

    StartDateSetListener(LongPressRouteListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDateTimeCancel() {
    }

    @Override
    public void onDateTimeSet(Date date) {
        activity.beginTime = date.getTime();
        activity.routeStartEdit.setText(HikingUtils.formatTimestamp(activity.beginTime, 19));
    }

}
