package com.privilia.android.chinahiking.io.sync2;

import android.util.Log;

/**
 * Unlike restore, export always creates the folder when none is found, including for an empty
 * result.
 */
class ExportTracksFolderQueryListener implements c.c.b.a.f.d_2<com.google.android.gms.drive.l> {
	final GoogleDriveExporter exporter;

	ExportTracksFolderQueryListener(GoogleDriveExporter mExporter) {
		exporter = mExporter;
	}

	@Override
	public void a(com.google.android.gms.drive.l result) {
		if (result.getCount() > 0) {
			int i;
			for (i = 0; i < result.getCount(); i++) {
				com.google.android.gms.drive.k meta = result.get(i);
				if (meta.g() == true) {
					exporter.chinaHikingFolder = meta.b().c();
					Log.d("ChinaHiking", "chinahiking folder:" + meta.f() + ","
							+ meta.a() + "," + meta.e());
					exporter.createDriveContents();
					return;
				}
			}
			// A match returns early, so after the loop i always equals the count.
			if (i == result.getCount()) {
				Log.e("ChinaHiking",
						"chinahiking folder NOT exists in Google Drive.");
			}
		}

		// If no Tracks folder exists, create the folder as well as files.
		exporter.createChinaHikingFolder();
	}
}
