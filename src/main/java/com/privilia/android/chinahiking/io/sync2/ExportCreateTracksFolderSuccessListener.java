/*
 * Receives the newly created chinahiking folder and keeps it on the exporter. It saves the
 * folder's encoded Drive ID in the PREFS_MYTRACKS_DRIVEID preference, then asks the exporter for
 * new Drive contents. This joins the same path taken when the folder is found by query.
 */
package com.privilia.android.chinahiking.io.sync2;

import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.tasks.OnSuccessListener;

import android.util.Log;

import com.privilia.android.chinahiking.HikingUtils;

class ExportCreateTracksFolderSuccessListener implements OnSuccessListener<DriveFolder> {
	final GoogleDriveExporter exporter;
	
	ExportCreateTracksFolderSuccessListener(GoogleDriveExporter mExporter) {
		exporter = mExporter;
	}

	@Override
	public void onSuccess(DriveFolder folder) {
		exporter.chinaHikingFolder = folder;
		Log.d("ChinaHiking", "Created tracks folder. ");
		// save to Preference
		HikingUtils.setPrefString(exporter.activity, "PREFS_MYTRACKS_DRIVEID", exporter.chinaHikingFolder.getDriveId().encodeToString());
		exporter.createDriveContents();
	}
}
