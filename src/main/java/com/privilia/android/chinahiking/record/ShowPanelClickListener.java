/*
 * Click handler that acts only while the activity's settingsOpen flag is set: it makes the compass
 * button visible again and passes the settings scroll view to slideInView.
 */
package com.privilia.android.chinahiking.record;

import android.view.View;

class ShowPanelClickListener implements View.OnClickListener {
    final MainActivity4 activity;

    ShowPanelClickListener(MainActivity4 mainActivity4) {
        this.activity = mainActivity4;
    }

    @Override
    public void onClick(View view) {
        if (this.activity.settingsOpen) {
            // 0 is View.VISIBLE.
            this.activity.compassBtn.setVisibility(0);
            this.activity.slideInView(this.activity.settingsScroll);
        }
    }
}
