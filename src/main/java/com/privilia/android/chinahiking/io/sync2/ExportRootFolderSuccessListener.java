/*
 * Stores the Drive root folder on the exporter and at once searches it for the chinahiking folder,
 * the next step of the export chain.
 */
package com.privilia.android.chinahiking.io.sync2;

import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.tasks.OnSuccessListener;

class ExportRootFolderSuccessListener implements OnSuccessListener<DriveFolder> {
	final GoogleDriveExporter exporter;

	ExportRootFolderSuccessListener(GoogleDriveExporter mExporter) {
		exporter = mExporter;
	}

	@Override
	public void onSuccess(DriveFolder folder) {
		exporter.rootFolder = folder;
		// data read, next step: query for tracks folder
		exporter.findChinaHikingFolder(exporter.rootFolder);
	}
}
