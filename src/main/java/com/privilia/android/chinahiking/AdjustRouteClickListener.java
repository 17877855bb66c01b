/*
 * Switches the shared dialog of LongPressRouteListActivity to the adjustment panel when clicked.
 * It highlights the adjust tab, hides every other panel and the name field, and shows the tlAdjust
 * table. It then sets pendingAction to "adjust", which ConfirmClickListener reads to build its
 * result.
 */
package com.privilia.android.chinahiking;

import android.view.View;

class AdjustRouteClickListener implements View.OnClickListener {

    /**
     * Activity whose views and pendingAction field this listener changes directly.
     */
    final LongPressRouteListActivity activity;

    AdjustRouteClickListener(LongPressRouteListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // 轨迹调整功能
        activity.logEvent("AdjustRoute");

        activity.findViewById(R.id.lineAdjust).setBackgroundResource(R.color.dialog_title_color);
        activity.adjustLabel.setTextColor(activity.getResources().getColor(R.color.dialog_title_color));

        activity.editLayout.setVisibility(View.GONE);
        activity.deleteLayout.setVisibility(View.GONE);
        activity.navigateLayout.setVisibility(View.GONE);
        activity.navigationModeLayout.setVisibility(View.GONE);
        activity.shareLayout.setVisibility(View.GONE);
        activity.followLayout.setVisibility(View.GONE);
        activity.speedChartLayout.setVisibility(View.GONE);
        activity.outputLayout.setVisibility(View.GONE);
        activity.contentLayout.setVisibility(View.VISIBLE);
        activity.hintView.setVisibility(View.GONE);
        activity.nameEdit.setVisibility(View.GONE);
        activity.findViewById(R.id.tlAdjust).setVisibility(View.VISIBLE);
        activity.restoreMapSettings();

        activity.confirmButton.setText(R.string.confirm);
        // Must match the "adjust" branch in ConfirmClickListener; any other value makes confirm
        // fall through without a result or finish.
        activity.pendingAction = "adjust";
    }

}
