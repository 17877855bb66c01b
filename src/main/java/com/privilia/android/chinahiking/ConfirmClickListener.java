/*
 * Turns a confirm click into an activity result chosen by the activity's pendingAction string,
 * which the tab listeners set beforehand. Each recognised action packs its edited values into an
 * Intent under fixed extra keys and sets its own result code before finishing. "share" and unknown
 * actions leave the activity open.
 */
package com.privilia.android.chinahiking;

import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Toast;

class ConfirmClickListener implements View.OnClickListener {

    final LongPressRouteListActivity activity;

    ConfirmClickListener(LongPressRouteListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Delete needs no data, only result code 3.
        if ("delete".equals(activity.pendingAction)) {
            activity.setResult(3);
        } else if ("adjustRoute".equals(activity.pendingAction)) {
            // 编辑路线属性
            if (activity.beginTime >= activity.endTime) {
                ToastUtil.showToast(activity.context, R.string.error_date_time, Toast.LENGTH_SHORT);
                return;
            } else {
                Intent intent = new Intent();
                // Name and description pass through HikingUtils.sanitize; the type, both times in
                // milliseconds and the selected marker colour index go in unchanged.
                intent.putExtra("com.privilia.android.chinahiking.intentExtraName_routeName",
                        HikingUtils.sanitize(activity.routeNameEdit.getText().toString()));
                intent.putExtra("com.privilia.android.chinahiking.intentExtraName_routeDesc",
                        HikingUtils.sanitize(activity.routeDescEdit.getText().toString()));

                intent.putExtra("com.privilia.android.chinahiking.intentExtraName_routeType1", activity.routeType);
                intent.putExtra("com.privilia.android.chinahiking.intentExtraName_routeBegin", activity.beginTime);
                intent.putExtra("com.privilia.android.chinahiking.intentExtraName_routeEnd", activity.endTime);
                intent.putExtra("com.privilia.android.chinahiking.intentExtraName_markerColorId", activity.selectedMarkerColor);

                activity.setResult(4, intent);
            }
        } else if ("newMarkerName".equals(activity.pendingAction) || "editMarker".equals(activity.pendingAction)) {
            Intent intent = new Intent();
            intent.putExtra("com.privilia.android.chinahiking.intentExtraName_markerName", HikingUtils.sanitize(activity.nameEdit.getText().toString()));
            intent.putExtra("com.privilia.android.chinahiking.intentExtraName_markerColorId", activity.selectedMarkerColor);

            activity.setResult(4, intent);
        } else if ("navigate".equals(activity.pendingAction)) {
            Intent intent = new Intent();
            intent.putExtra("com.privilia.android.chinahiking.navigationMode", activity.travelMode);
            activity.setResult(7, intent);
        } else if ("share".equals(activity.pendingAction)) {
            // Share returns without finishing, so the dialog stays open.
            return;
        } else if ("export".equals(activity.pendingAction)) {
            // 保存导出格式和导出位置
            String newExportType = "KML";
            if (((RadioButton)activity.findViewById(R.id.rbGpx)).isChecked()) {
                newExportType = "GPX";
            } else if (((RadioButton)activity.findViewById(R.id.rbKmz)).isChecked()) {
                newExportType = "KMZ";
            }

            // PHONE is the destination unless the rbGoogleDrive button is checked.
            String exportTo = "PHONE";
            if (((RadioButton)activity.findViewById(R.id.rbGoogleDrive)).isChecked()) {
                exportTo = "GOOGLEDRIVE";
            }

            // Both choices are stored in preferences as well as sent in the result intent.
            HikingUtils.setPrefString(activity.context, "pref_export_type", newExportType);
            HikingUtils.setPrefString(activity.context, "pref_export_to", exportTo);

            Intent intent = new Intent();
            intent.putExtra("com.privilia.android.chinahiking.exportType", newExportType);
            intent.putExtra("com.privilia.android.chinahiking.exportTo", exportTo);
            activity.setResult(8, intent);
        } else if ("adjust".equals(activity.pendingAction)) {
            // 更改速度阈值和箭头密度参数
            int speedThreshold = 0;
            // Empty or non-numeric input makes parseInt throw, and the catch maps it to 0; for
            // example "abc" gives 0 and "15" gives 15.
            try {
                speedThreshold = Integer.parseInt(activity.speedThresholdEdit.getText().toString());
            } catch(Exception ex) {
                speedThreshold = 0;  // 默认阈值
            }

            Intent intent = new Intent();
            intent.putExtra("com.privilia.android.chinahiking.speedThreshold", speedThreshold);
            intent.putExtra("com.privilia.android.chinahiking.arrowFrequency", activity.arrowFrequencyIndex);
            activity.setResult(9, intent);
        } else {
            // Any other pendingAction, including null, returns without a result or finish.
            return;
        }

        // Reached only after one of the branches above has set a result code.
        activity.finish();
    }

}
