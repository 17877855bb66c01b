/*
 * Receives one downloaded track during a restore and parses it into the KML reader, tagged with
 * its Drive ID. It then moves the activity on to the next index, whether or not parsing succeeded.
 * A successful parse also raises the restored count and step, and may raise the PREFS_RESTORE_TIME
 * preference.
 */
package com.privilia.android.chinahiking.io.sync2;

import android.util.Log;

import com.privilia.android.chinahiking.HikingUtils;
import com.privilia.android.chinahiking.io.kml.KmlReader;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.events.OpenFileCallback;

import java.util.Date;

class RestoreDownloadListener extends OpenFileCallback {
	final SyncAndRestoreActivity activity;
	final KmlReader fileHelper;
	final DriveId driveId;

	RestoreDownloadListener(SyncAndRestoreActivity mActivity,		KmlReader mReader, DriveId mDriveId) {
		activity = mActivity;
		fileHelper = mReader;
		driveId = mDriveId;
	}

	@Override
	public void onProgress(long bytesDownloaded, long bytesExpected) {
		// Example: 512 of 2048 bytes gives 512*100/2048 = 25; multiplying before dividing keeps
		// integer division from truncating to 0.
		Log.d("ChinaHiking", String.format("Loading progress: %d percent",
				(int) (bytesDownloaded * 100 / bytesExpected)));
	}

	@Override
	public void onContents(DriveContents contents) {
		fileHelper.setDriveId(driveId.encodeToString());

		try {
			fileHelper.parseStream(contents.getInputStream());

			activity.showProgressMessage(activity.restoreStep + ". " + fileHelper.routeName);
			
			// The stored time only moves forward: it is replaced when the activity's modifiedTime
			// is later, with 0 as the default when unset.
			if ((activity.modifiedTime) > HikingUtils.getPrefLong(activity.activity, "PREFS_RESTORE_TIME", 0L)) {
				Log.d("ChinaHiking", "SAR: Restore finished, " + 
						"set GP.PREFS_MODIFIED_DATE_OF_LAST_RESTORED_TRACK" +
						" to " + new Date(activity.modifiedTime).toString());
				HikingUtils.setPrefLong(activity.activity, "PREFS_RESTORE_TIME", activity.modifiedTime);
			}
			
			// Download is finished, so next track
			activity.restoredCount++;
			activity.restoreStep++;
		} catch (Exception e) {
			Log.e("ChinaHiking", "Exception::", e);
			activity.showProgressMessage("Unable to read contents");
		}
		// Pre-increment stores the next index before restoreTrack runs. A track that could not be
		// read is skipped.
		activity.restoreTrack(++activity.restoreIndex);
	}

	@Override
	public void onError(Exception e) {
		Log.e("ChinaHiking", "Unable to read contents", e);
		activity.showProgressMessage("Unable to read contents");
	}

}
