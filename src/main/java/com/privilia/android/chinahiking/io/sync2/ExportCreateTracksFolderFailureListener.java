/*
 * Handles failure to create the chinahiking folder on Google Drive during export: it logs the
 * exception, shows an error through the exporter and calls postMessage, and does not go on to
 * create contents.
 */
package com.privilia.android.chinahiking.io.sync2;

import com.google.android.gms.tasks.OnFailureListener;

import android.util.Log;

class ExportCreateTracksFolderFailureListener implements OnFailureListener {
	final GoogleDriveExporter exporter;

	ExportCreateTracksFolderFailureListener(GoogleDriveExporter mExporter) {
		exporter = mExporter;
	}

	@Override
	public void onFailure(Exception e) {
		Log.e("ChinaHiking", "Error while trying to create tracks folder", e);
		exporter.showMessage("Error while creating the chinahiking folder on Google Drive");
		exporter.postMessage();
	}
}
