/*
 * Handles taps on photo views whose ids are their index plus 10000. Tapping a photo other than the
 * current one highlights that view and shows that photo.
 */
package com.privilia.android.chinahiking;

import android.util.Log;
import android.view.View;

class PhotoClickListener implements View.OnClickListener {
   final PhotoActivity activity;
   
   PhotoClickListener(PhotoActivity act) {
      activity=act;
   }
   
   @Override
   public void onClick(View v) {
	   Log.d("ChinaHiking", "----clicked photo:"+(v.getId()-10000));
	   if((v.getId()-10000)!=activity.currentIndex) {
		   activity.highlightView(v);
		   activity.showPhoto(v.getId()-10000);
	   }
   }
}
