package com.privilia.android.chinahiking.io.sync2;

import com.google.android.gms.tasks.OnFailureListener;

import android.util.Log;

/**
 * Only logs. postMessage is not called.
 */
class ExportTracksFolderFailureListener implements OnFailureListener {
	final GoogleDriveExporter exporter;

	ExportTracksFolderFailureListener(GoogleDriveExporter mExporter) {
		exporter = mExporter;
	}

	@Override
	public void onFailure(Exception e) {
		Log.e("ChinaHiking",
				"Error querying tracks folder from Google Drive.", e);
	}
}
