/*
 * Handles a failed search for the chinahiking folder during export; the exception is logged with
 * the message, and neither folder creation nor content creation is started from here.
 */
package com.privilia.android.chinahiking.io.sync2;

import com.google.android.gms.tasks.OnFailureListener;

import android.util.Log;

/**
 * Shows the error and calls postMessage, like the other export failures.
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
		exporter.showMessage("Error querying tracks folder from Google Drive.");
		exporter.postMessage();
	}
}
