package com.privilia.android.chinahiking.io.sync2;

import android.util.Log;

/**
 * Only logs. Unlike most export failures, postMessage is not called.
 */
class ExportRootFolderFailureListener implements c.c.b.a.f.c_2 {
	final GoogleDriveExporter exporter;

	ExportRootFolderFailureListener(GoogleDriveExporter mExporter) {
		exporter = mExporter;
	}

	@Override
	public void a(Exception e) {
		Log.e("ChinaHiking", "Error querying root folder from Google Drive.", e);
	}
}
