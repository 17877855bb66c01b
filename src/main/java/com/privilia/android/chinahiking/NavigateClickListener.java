/*
 * Switches the shared dialog to the navigation panel. It highlights the navigate tab, hides the
 * other panels and the name field, and sets pendingAction to "navigate". ConfirmClickListener then
 * returns the chosen travel mode with result code 7.
 */
package com.privilia.android.chinahiking;

import android.view.View;

class NavigateClickListener implements View.OnClickListener {

    final LongPressRouteListActivity activity;

    NavigateClickListener(LongPressRouteListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // 显示导航
        activity.findViewById(R.id.lineNavigate).setBackgroundResource(R.color.dialog_title_color);
        activity.navigateLabel.setTextColor(activity.getResources().getColor(R.color.dialog_title_color));

        activity.deleteLayout.setVisibility(View.GONE);
        activity.editLayout.setVisibility(View.GONE);
        activity.shareLayout.setVisibility(View.GONE);
        activity.followLayout.setVisibility(View.GONE);
        activity.speedChartLayout.setVisibility(View.GONE);
        activity.outputLayout.setVisibility(View.GONE);
        activity.adjustLayout.setVisibility(View.GONE);
        activity.contentLayout.setVisibility(View.VISIBLE);
        activity.hintView.setVisibility(View.GONE);
        activity.nameEdit.setVisibility(View.GONE);

        activity.confirmButton.setText(R.string.confirm);
        activity.pendingAction = "navigate";

        // Triggers the drive icon's click handling programmatically, so that listener runs every
        // time this panel opens.
        activity.driveIcon.performClick();
    }

}
