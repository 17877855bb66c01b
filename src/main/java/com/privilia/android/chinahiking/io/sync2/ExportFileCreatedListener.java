/*
 * Runs once the exported file exists on Google Drive: it reports success with the file name,
 * records the new file's encoded Drive ID against the current route in the database, and finally
 * calls postMessage.
 */
package com.privilia.android.chinahiking.io.sync2;

import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.tasks.OnSuccessListener;

import android.util.Log;

import com.privilia.android.chinahiking.MyApplication;

class ExportFileCreatedListener implements OnSuccessListener<DriveFile> {
	final GoogleDriveExporter exporter;

	ExportFileCreatedListener(GoogleDriveExporter mExporter) {
		exporter = mExporter;
	}

	@Override
	public void onSuccess(DriveFile createdFile) {
		Log.d("ChinaHiking", "Created: " + createdFile.getDriveId());
		exporter.showMessage("Success to export to Google Drive/chinahiking/"
				+ exporter.fileName);
		// Without route data or an open database the ID is not stored, but success is still shown
		// and postMessage still runs.
		if ((exporter.routeData != null) && exporter.routeData.isDatabaseOpen()) {
			// only update Google Drive activity if no problem.
			Log.d("ChinaHiking", "write to DB: " + MyApplication.currentRoute.getLid()
					+ "," + createdFile.getDriveId().encodeToString());
			exporter.routeData.updateDriveId(MyApplication.currentRoute.getLid(),
					createdFile.getDriveId().encodeToString());
		}
		exporter.postMessage();
	}
}
