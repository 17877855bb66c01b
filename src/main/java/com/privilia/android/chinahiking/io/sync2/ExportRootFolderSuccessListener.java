package com.privilia.android.chinahiking.io.sync2;

/**
 * First export step: keeps the root folder, then searches it for the chinahiking folder.
 */
class ExportRootFolderSuccessListener implements c.c.b.a.f.d_2<com.google.android.gms.drive.e_2> {
	final GoogleDriveExporter exporter;

	ExportRootFolderSuccessListener(GoogleDriveExporter mExporter) {
		exporter = mExporter;
	}

	@Override
	public void a(com.google.android.gms.drive.e_2 folder) {
		exporter.rootFolder = folder;
		// data read, next step: query for tracks folder
		exporter.findChinaHikingFolder(exporter.rootFolder);
	}
}
