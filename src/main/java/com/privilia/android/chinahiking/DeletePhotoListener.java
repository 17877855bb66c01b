/*
 * Runs when the user confirms deletion in a PhotoActivity. It removes the current photo and keeps
 * the activity's photo list, count, gallery views and view ids in step with each other. Gallery
 * views carry the id 10000 plus their position.
 */
package com.privilia.android.chinahiking;

import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

class DeletePhotoListener implements DialogInterface.OnClickListener{
    final PhotoActivity activity;
    DeletePhotoListener(PhotoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only a result above zero counts as success. Zero or less leaves all gallery state as it
        // is.
        int affected = activity.deleteCurrentPhoto();
        if (affected > 0) {
            ToastUtil.showToast(activity.context, activity.getString(R.string.delete_photo_ok), Toast.LENGTH_SHORT);
            //remove the photo from the gallery, then show the next available photo
            activity.photoCount--;
            activity.photos.remove(activity.currentIndex);

            activity.photoSwitcher.setImageDrawable(null);
            activity.galleryLayout.removeView(activity.findViewById(activity.currentIndex + 10000));
            activity.selectedView = null;

            //renumbering the view id
            int cIndex;
            // This closes the gap in the ids. For example, with 5 photos and index 2 deleted,
            // photoCount becomes 4, so cIndex runs from 3 to 4 and renames 10003 to 10002 and
            // 10004 to 10003.
            for (cIndex = activity.currentIndex + 1; cIndex < activity.photoCount + 1; cIndex++) {
                View currentView = activity.findViewById(10000 + cIndex);
                currentView.setId(10000 + cIndex - 1);
                Log.d("ChinaHiking", "-----from:" + (10000 + cIndex) + " to:" + (10000 + cIndex - 1));
            }
            // Deleting the last photo moves the index back by one. With 3 photos and index 2
            // deleted, it becomes 1. Deleting the only photo leaves the index at -1 and the count
            // at 0, which the else branch below handles.
            if (activity.currentIndex >= activity.photoCount) {
                activity.currentIndex--;
            }
            Log.d("ChinaHiking", "------current photo:" + activity.currentIndex + "/" + activity.photoCount);

            if(activity.photoCount > 0) {
                activity.showPhoto(activity.currentIndex);
                activity.highlightView(activity.findViewById(activity.currentIndex+10000));
            }else{
                activity.timeText.setText("");
            }

        } else {
            ToastUtil.showToast(activity.context, activity.getString(R.string.delete_photo_failed), Toast.LENGTH_SHORT);
        }
    }
}
