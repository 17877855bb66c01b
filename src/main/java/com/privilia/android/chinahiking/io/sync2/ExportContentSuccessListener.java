/*
 * Takes fresh Drive contents for an export, builds the file metadata from the exporter's file name
 * and extension, and writes the route data into the contents in GPX, KML or KMZ form. GPX and KML
 * are written inline, and then the exporter is asked to create the Drive file. KMZ is handed to
 * the exporter's KmzWriteTask on a background executor, and this method returns without creating
 * the file itself.
 */
package com.privilia.android.chinahiking.io.sync2;

import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.tasks.OnSuccessListener;

import android.util.Log;

import com.privilia.android.chinahiking.io.gpx.GpxExporter;
import com.privilia.android.chinahiking.io.kml.KmlWriter2;
import com.privilia.android.chinahiking.io.kmz.KmzWriter;

import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class ExportContentSuccessListener implements OnSuccessListener<DriveContents> {
	final GoogleDriveExporter exporter;

	ExportContentSuccessListener(GoogleDriveExporter mExporter) {
		exporter = mExporter;
	}

	@Override
	public void onSuccess(DriveContents content) {
		// Kept on the exporter so that createGoogleDriveFile below receives these same contents.
		exporter.driveContents = content;
		OutputStream outputStream = content.getOutputStream();
		BufferedOutputStream mO = new BufferedOutputStream(outputStream);

		String mType;
		// kml and kmz get Google Earth MIME types; any other extension, gpx included, falls back
		// to text/xml.
		if (exporter.extension.equals("kml")) {
			mType = "application/vnd.google-earth.kml+xml";
		} else if (exporter.extension.equals("kmz")) {
			mType = "application/vnd.google-earth.kmz";
		} else {
			mType = "text/xml";
		}
		Log.d("ChinaHiking", "Creating " + exporter.fileName + " with " + mType);
		MetadataChangeSet.Builder builder = new MetadataChangeSet.Builder()
				.setTitle(exporter.fileName).setMimeType(mType);
		builder.setStarred(false);
		exporter.fileMetadata = builder.build();

		if (exporter.extension.equals("gpx")) {
			GpxExporter.writeGpx(exporter.activity, exporter.routeData, outputStream);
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
			// One thread over an unbounded queue runs the KMZ task on its own; shutdown lets that
			// task finish while refusing further tasks.
			poolExecutor = new ThreadPoolExecutor(1, 1, 0,
					TimeUnit.MILLISECONDS, runnableQueueGpx);

			exporter.new KmzWriteTask().executeOnExecutor(poolExecutor, new String[0]);
			poolExecutor.shutdown();
			return;
		} else {
			// unsupported extension, nothing is written
			return;
		}

		// Now we have the file meta data and the contents, create the new file
		exporter.createGoogleDriveFile(exporter.fileMetadata, exporter.driveContents);
	}
}
