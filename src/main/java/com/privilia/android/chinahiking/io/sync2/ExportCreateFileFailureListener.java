/*
 * Handles failure of the final Drive file creation in an export: it logs the error without the
 * exception, shows an error through the exporter and then calls its postMessage.
 */
package com.privilia.android.chinahiking.io.sync2;

import com.google.android.gms.tasks.OnFailureListener;

import android.util.Log;

class ExportCreateFileFailureListener implements OnFailureListener {
	final GoogleDriveExporter exporter;

	ExportCreateFileFailureListener(GoogleDriveExporter mExporter) {
		exporter = mExporter;
	}

	@Override
	public void onFailure(Exception e) {
		Log.e("ChinaHiking", "Error while trying to create the file---");
		exporter.showMessage("Error while trying to create the file on Google Drive/chinahiking/---");
		exporter.postMessage();
	}
}
