/*
 * Handles the chinahiking folder search for sync or restore: the first result that is a folder
 * becomes the activity's tracks folder, and the chosen action starts. When there is no such
 * folder, action 11 creates the folder and action 19 ends the run with a no-folder message. Any
 * other action code does nothing more.
 */
package com.privilia.android.chinahiking.io.sync2;

import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.tasks.OnSuccessListener;

import android.util.Log;

import com.privilia.android.chinahiking.R;

class TracksFolderQueryListener implements OnSuccessListener<MetadataBuffer> {
	final SyncAndRestoreActivity activity;

	TracksFolderQueryListener(SyncAndRestoreActivity mActivity) {
		activity = mActivity;
	}

	@Override
	public void onSuccess(MetadataBuffer result) {
		if (result.getCount() > 0) {
			int i;
			Log.d("ChinaHiking",
					"SAR: query chinahiking folder: " + result.getCount());
			for (i = 0; i < result.getCount(); i++) {
				Metadata meta = result.get(i);
				// now always pick the first FOLDER named as chinahiking
				if (meta.isFolder() == true) {
					activity.tracksFolder = meta.getDriveId().asDriveFolder();
					Log.d("ChinaHiking", "SAR: The 1st chinahiking folder: "
							+  meta.getTitle() + ",  " 
							+ meta.getMimeType() + ",  "
							+ meta.getModifiedDate());
					break;
				}
			}

			// i stops below the count only when the loop broke on a folder; with only files it
			// ends equal to the count.
			if (i < result.getCount()) {
				// found a good chinahiking folder
				result.release();
				activity.startAction();
				return;
			}
		}

		result.release();
		Log.e("ChinaHiking", "SAR: chinahiking folder NOT exists in Google Drive.");
		if (activity.action == 11) {
			// If no Tracks folder exists, create the folder as well as files.
			activity.createChinaHikingFolder();
		} else if (activity.action == 19) {
			activity.finishWithMessage(activity.getString(R.string.no_chinahiking_folder));
		}
	}
}
