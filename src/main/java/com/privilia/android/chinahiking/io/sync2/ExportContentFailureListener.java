/*
 * Handles failure to obtain new Drive contents for an export: it logs the exception, shows an
 * error through the exporter and calls its postMessage, and does not go on to create a file.
 */
package com.privilia.android.chinahiking.io.sync2;

import com.google.android.gms.tasks.OnFailureListener;

import android.util.Log;

class ExportContentFailureListener implements OnFailureListener {
	final GoogleDriveExporter exporter;

	ExportContentFailureListener(GoogleDriveExporter mExporter) {
		exporter = mExporter;
	}

	@Override
	public void onFailure(Exception e) {
		Log.e("ChinaHiking", "Error while trying to create new file contents", e);
		exporter.showMessage("Error while trying to create new file contents");
		exporter.postMessage();
	}
}
