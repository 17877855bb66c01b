package com.privilia.android.chinahiking.io.sync2;

import android.util.Log;

import com.privilia.android.chinahiking.io.gpx.GpxWriter;
import com.privilia.android.chinahiking.io.kml.KmlWriter2;
import com.privilia.android.chinahiking.io.kmz.KmzWriter;

import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class ExportContentSuccessListener implements c.c.b.a.f.d_2<com.google.android.gms.drive.c_2> {
	final GoogleDriveExporter exporter;

	ExportContentSuccessListener(GoogleDriveExporter mExporter) {
		exporter = mExporter;
	}

	@Override
	public void a(com.google.android.gms.drive.c_2 content) {
		exporter.driveContents = content;
		OutputStream outputStream = content.c();
		BufferedOutputStream mO = new BufferedOutputStream(outputStream);

		String mType;
		// Matching is exact and case-sensitive. Anything but kml or kmz, gpx included, gets
		// text/xml.
		if (exporter.extension.equals("kml")) {
			mType = "application/vnd.google-earth.kml+xml";
		} else if (exporter.extension.equals("kmz")) {
			mType = "application/vnd.google-earth.kmz";
		} else {
			mType = "text/xml";
		}
		Log.d("ChinaHiking", "Creating " + exporter.fileName + " with " + mType);
		com.google.android.gms.drive.m.a_2 builder = new com.google.android.gms.drive.m.a_2()
				.b(exporter.fileName).a(mType);
		builder.a(false);
		exporter.fileMetadata = builder.a();

		// gpx and kml are written synchronously to the raw stream, then the file is created below.
		// kmz writes through mO on a single-thread pool and returns before any file is created.
		if (exporter.extension.equals("gpx")) {
			GpxWriter.write(exporter.activity, exporter.routeData, outputStream);
		} else if (exporter.extension.equals("kml")) {
			KmlWriter2 kmlWriter = new KmlWriter2(exporter.activity,
					exporter.routeData, outputStream);
			kmlWriter.writeKml();
			kmlWriter.close();
		} else if (exporter.extension.equals("kmz")) {
			exporter.kmzWriter = new KmzWriter(exporter.activity,
					exporter.routeData, mO);

			LinkedBlockingQueue<Runnable> runnableQueueGpx = new LinkedBlockingQueue<Runnable>();
			ThreadPoolExecutor poolExecutor;
			poolExecutor = new ThreadPoolExecutor(1, 1, 0,
					TimeUnit.MILLISECONDS, runnableQueueGpx);

			exporter.new KmzExportTask().executeOnExecutor(poolExecutor, new String[0]);
			return;
		} else {
			// unsupported extension, nothing is written
			return;
		}

		// Now we have the file meta data and the contents, create the new file
		exporter.createGoogleDriveFile(exporter.fileMetadata, exporter.driveContents);
	}
}
