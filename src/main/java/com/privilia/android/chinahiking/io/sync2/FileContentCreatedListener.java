package com.privilia.android.chinahiking.io.sync2;

import android.util.Log;

import com.privilia.android.chinahiking.io.kml.KmlWriter2;
import com.privilia.android.chinahiking.io.kmz.KmzWriter;

import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class FileContentCreatedListener implements c.c.b.a.f.d_2<com.google.android.gms.drive.c_2> {
	final SyncAndRestoreActivity activity;

	FileContentCreatedListener(SyncAndRestoreActivity mActivity) {
		activity = mActivity;
	}

	@Override
	public void a(com.google.android.gms.drive.c_2 content) {
		// Stored on the activity because the KMZ branch returns without creating the Drive file
		// here.
		activity.fileContents = content;
		OutputStream outputStream = content.c();
		BufferedOutputStream mO = new BufferedOutputStream(outputStream);

		Log.d("ChinaHiking", "Creating " + activity.fileName + " with "
				+ activity.mimeType);
		com.google.android.gms.drive.m.a_2 builder = new com.google.android.gms.drive.m.a_2()
				.b(activity.fileName).a(activity.mimeType);
		builder.a(false);
		activity.fileMetadata = builder.a();

		// Only the KMZ branch uses the buffered stream mO. The KML writer writes straight to the
		// raw stream.
		if (activity.photoTogetherBox.isChecked()) {
			// write data and check photo to .KMZ
			// photos file writer
			activity.kmzWriter = new KmzWriter(activity.context,
					activity.syncHelper, mO);

			LinkedBlockingQueue<Runnable> runnableQueueGpx = new LinkedBlockingQueue<Runnable>();
			ThreadPoolExecutor poolExecutor;
			// One thread and an unbounded queue, so KMZ tasks run one at a time in order. A new
			// pool is built on every call.
			poolExecutor = new ThreadPoolExecutor(1, 1, 0,
					TimeUnit.MILLISECONDS, runnableQueueGpx);
			activity.new KmzSyncTask()
					.executeOnExecutor(poolExecutor, new String[0]);
		} else {
			// write data only to .KML
			KmlWriter2 kmlWriter = new KmlWriter2(activity.context,
					activity.syncHelper, outputStream);
			// The KML is fully written and closed before createDriveFile, so the contents are
			// complete when the file is created.
			kmlWriter.writeKml();
			kmlWriter.close();
			// Now we have the file meta data and the contents, create the new
			// file in Google Drive
			activity.createDriveFile(activity.fileMetadata,
					activity.fileContents);
		}
	}
}
