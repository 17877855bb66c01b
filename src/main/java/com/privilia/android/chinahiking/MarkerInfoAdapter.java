/*
 * Builds the AMap info window content for a marker. The title is shown in bold black and the
 * snippet below it in gray. Each part is added only when it is non-null and non-empty. When both
 * are missing, no view is returned.
 */
package com.privilia.android.chinahiking;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.Marker;

//custom infowindow
final class MarkerInfoAdapter implements AMap.InfoWindowAdapter{
    final Context context;
    MarkerInfoAdapter(Context context){
        this.context = context;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Returning null supplies no custom frame for the window, so only the contents below are
        // customised.
        return null;

    }
    @Override
    public View getInfoContents(Marker marker) {
        // shows the title in bold and the snippet below it, if either exists
        String sTitle = marker.getTitle();
        String sSnippet = marker.getSnippet();
        // A marker with neither a title nor a snippet falls through and gets null instead of an
        // empty layout.
        if((sTitle != null && !"".equals(sTitle)) || (sSnippet != null && !"".equals(sSnippet))) {
            LinearLayout info = new LinearLayout(context);
            info.setOrientation(LinearLayout.VERTICAL);

            if (sTitle != null && !"".equals(sTitle)){
                TextView tvItem = new TextView(context);
                tvItem.setTextColor(Color.BLACK);
                tvItem.setTypeface(null, Typeface.BOLD);
                tvItem.setText(sTitle);
                info.addView(tvItem);
            }

            if(sSnippet != null && !"".equals(sSnippet)) {
                TextView tvItem = new TextView(context);
                tvItem.setTextColor(Color.GRAY);
                tvItem.setText(sSnippet);
                info.addView(tvItem);
            }
            return info;
        }
        return null;
    }
}
