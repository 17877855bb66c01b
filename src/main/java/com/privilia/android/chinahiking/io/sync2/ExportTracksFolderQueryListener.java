/*
 * Looks through the results of the chinahiking folder search for export. The first entry that is a
 * folder becomes the exporter's target, and new contents are requested. With no results, or with
 * results that hold only files, the exporter creates the folder instead.
 */
package com.privilia.android.chinahiking.io.sync2;

import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.tasks.OnSuccessListener;

import android.util.Log;

class ExportTracksFolderQueryListener implements OnSuccessListener<MetadataBuffer> {
	final GoogleDriveExporter exporter;

	ExportTracksFolderQueryListener(GoogleDriveExporter mExporter) {
		exporter = mExporter;
	}

	@Override
	public void onSuccess(MetadataBuffer result) {
		if (result.getCount() > 0) {
			int i;
			for (i = 0; i < result.getCount(); i++) {
				Metadata meta = result.get(i);
				if (meta.isFolder() == true) {
					exporter.chinaHikingFolder = meta.getDriveId().asDriveFolder();
					Log.d("ChinaHiking", "chinahiking folder:" + meta.getTitle() + ","
							+ meta.getMimeType() + "," + meta.getModifiedDate());
					exporter.createDriveContents();
					result.release();
					return;
				}
			}
			// Reached only when no entry was a folder, so i always equals the count here.
			if (i == result.getCount()) {
				Log.e("ChinaHiking",
						"chinahiking folder NOT exists in Google Drive.");
			}
		}

		// If no Tracks folder exists, create the folder as well as files.
		exporter.createChinaHikingFolder();
		result.release();
	}
}
