package com.privilia.android.chinahiking.io.sync2;

import android.util.Log;

class ExportCreateFileFailureListener implements c.c.b.a.f.c_2 {
	final GoogleDriveExporter exporter;

	ExportCreateFileFailureListener(GoogleDriveExporter mExporter) {
		exporter = mExporter;
	}

	@Override
	public void a(Exception e) {
		// Unlike the other failure listeners, the exception is not passed to the log.
		Log.e("ChinaHiking", "Error while trying to create the file---");
		exporter.showMessage("Error while trying to create the file on Google Drive/chinahiking/---");
		exporter.postMessage();
	}
}
