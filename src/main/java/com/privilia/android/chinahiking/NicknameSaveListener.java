/*
 * Saves the nickname typed into a dialog: whatever button value arrives, since which is ignored,
 * the trimmed text replaces RouteReviewActivity's nickname and is persisted under the preference
 * key LongPressRouteListActivity reads.
 */
package com.privilia.android.chinahiking;

import android.content.DialogInterface;
import android.widget.EditText;

class NicknameSaveListener implements DialogInterface.OnClickListener {
        final RouteReviewActivity activity;
        final EditText nameInput;
        NicknameSaveListener(RouteReviewActivity activity, EditText nameInput) {
            this.activity = activity;
            this.nameInput = nameInput;
        }
        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            activity.nickname = nameInput.getText().toString().trim();
            HikingUtils.setDefaultPrefString(activity.context,
                    "pref_nickname_by_aid", activity.nickname);
        }
    }
