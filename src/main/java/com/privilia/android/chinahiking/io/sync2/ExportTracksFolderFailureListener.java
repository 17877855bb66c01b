package com.privilia.android.chinahiking.io.sync2;

import android.util.Log;

/**
 * Only logs. postMessage is not called.
 */
class ExportTracksFolderFailureListener implements c.c.b.a.f.c_2 {
	final GoogleDriveExporter exporter;

	ExportTracksFolderFailureListener(GoogleDriveExporter mExporter) {
		exporter = mExporter;
	}

	@Override
	public void a(Exception e) {
		Log.e("ChinaHiking",
				"Error querying tracks folder from Google Drive.", e);
	}
}
