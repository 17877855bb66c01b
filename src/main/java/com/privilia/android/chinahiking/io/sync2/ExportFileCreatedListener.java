package com.privilia.android.chinahiking.io.sync2;

import android.util.Log;

import com.privilia.android.chinahiking.MyApplication;

class ExportFileCreatedListener implements c.c.b.a.f.d_2<com.google.android.gms.drive.d_2> {
	final GoogleDriveExporter exporter;

	ExportFileCreatedListener(GoogleDriveExporter mExporter) {
		exporter = mExporter;
	}

	@Override
	public void a(com.google.android.gms.drive.d_2 createdFile) {
		Log.d("ChinaHiking", "Created: " + createdFile.a());
		exporter.showMessage("Success to export to Google Drive/chinahiking/"
				+ exporter.fileName);
		// The drive id is saved only when routeData is open, but postMessage runs either way. The
		// id is stored under MyApplication.currentRoute's lid.
		if ((exporter.routeData != null) && exporter.routeData.isOpen()) {
			// only update Google Drive activity if no problem.
			Log.d("ChinaHiking", "write to DB: " + MyApplication.currentRoute.getLid()
					+ "," + createdFile.a().d());
			exporter.routeData.saveDriveId(MyApplication.currentRoute.getLid(),
					createdFile.a().d());
		}
		exporter.postMessage();
	}
}
