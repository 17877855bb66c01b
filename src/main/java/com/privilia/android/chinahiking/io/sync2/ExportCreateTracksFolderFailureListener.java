package com.privilia.android.chinahiking.io.sync2;

import android.util.Log;

class ExportCreateTracksFolderFailureListener implements c.c.b.a.f.c_2 {
	final GoogleDriveExporter exporter;

	ExportCreateTracksFolderFailureListener(GoogleDriveExporter mExporter) {
		exporter = mExporter;
	}

	@Override
	public void a(Exception e) {
		Log.e("ChinaHiking", "Error while trying to create tracks folder", e);
		exporter.showMessage("Error while creating the chinahiking folder on Google Drive");
		// The message is shown first, then postMessage, as on the success path.
		exporter.postMessage();
	}
}
