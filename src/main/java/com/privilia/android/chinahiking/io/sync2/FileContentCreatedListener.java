/*
 * Takes fresh Drive contents for a sync, builds the metadata from the activity's file name and
 * MIME type, and writes the sync data into the contents. With the photo box checked, a KmzWriter
 * is run by the activity's KmzExportTask on a background executor and this method returns.
 * Otherwise KML is written inline and the activity creates the Drive file at once.
 */
package com.privilia.android.chinahiking.io.sync2;

import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.tasks.OnSuccessListener;

import android.util.Log;

import com.privilia.android.chinahiking.io.kml.KmlWriter2;
import com.privilia.android.chinahiking.io.kmz.KmzWriter;

import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class FileContentCreatedListener implements OnSuccessListener<DriveContents> {
	final SyncAndRestoreActivity activity;

	FileContentCreatedListener(SyncAndRestoreActivity mActivity) {
		activity = mActivity;
	}

	@Override
	public void onSuccess(DriveContents content) {
		activity.fileContents = content;
		OutputStream outputStream = content.getOutputStream();
		// Only the KMZ path uses this buffered wrapper; the KML writer gets the raw stream.
		BufferedOutputStream mO = new BufferedOutputStream(outputStream);

		Log.d("ChinaHiking", "Creating " + activity.fileName + " with "
				+ activity.mimeType);
		MetadataChangeSet.Builder builder = new MetadataChangeSet.Builder()
				.setTitle(activity.fileName).setMimeType(activity.mimeType);
		builder.setStarred(false);
		activity.fileMetadata = builder.build();

		if (activity.photoTogetherBox.isChecked()) {
			// write data and check photo to .KMZ
			// photos file writer
			activity.kmzWriter = new KmzWriter(activity.activity,
					activity.syncHelper, mO);

			LinkedBlockingQueue<Runnable> runnableQueueGpx = new LinkedBlockingQueue<Runnable>();
			ThreadPoolExecutor poolExecutor;
			// A single thread with an unbounded queue runs the export task on its own; shutdown
			// lets it finish but accepts no new tasks.
			poolExecutor = new ThreadPoolExecutor(1, 1, 0,
					TimeUnit.MILLISECONDS, runnableQueueGpx);
			activity.new KmzExportTask()
					.executeOnExecutor(poolExecutor, new String[0]);
			poolExecutor.shutdown();
		} else {
			// write data only to .KML
			KmlWriter2 kmlWriter = new KmlWriter2(activity.activity,
					activity.syncHelper, outputStream);
			kmlWriter.writeKml();
			kmlWriter.close();
			// Now we have the file meta data and the contents, create the new
			// file in Google Drive
			activity.createDriveFile(activity.fileMetadata,
					activity.fileContents);
		}
	}
}
