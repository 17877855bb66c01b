package com.privilia.android.chinahiking.io.sync2;

import android.util.Log;

import com.privilia.android.chinahiking.HikingUtils;

class ExportCreateTracksFolderSuccessListener implements c.c.b.a.f.d_2<com.google.android.gms.drive.e_2> {
	final GoogleDriveExporter exporter;
	
	ExportCreateTracksFolderSuccessListener(GoogleDriveExporter mExporter) {
		exporter = mExporter;
	}

	@Override
	public void a(com.google.android.gms.drive.e_2 folder) {
		exporter.chinaHikingFolder = folder;
		Log.d("ChinaHiking", "Created tracks folder. ");
		// save to Preference
		HikingUtils.setPrefString(exporter.activity, "PREFS_MYTRACKS_DRIVEID", exporter.chinaHikingFolder.a().d());
		exporter.createDriveContents();
	}
}
