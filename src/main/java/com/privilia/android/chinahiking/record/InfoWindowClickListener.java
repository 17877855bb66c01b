/*
 * Map info-window click handler: for a marker with a non-empty snippet, it stores the marker on
 * the activity and opens the marker list screen with request code 105.
 */
package com.privilia.android.chinahiking.record;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.Marker;

class InfoWindowClickListener implements AMap.OnInfoWindowClickListener {
    final MainActivity4 activity;

    InfoWindowClickListener(MainActivity4 mainActivity4) {
        this.activity = mainActivity4;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        if (!(marker.getSnippet() == null || "".equals(marker.getSnippet()))) {
            this.activity.selectedMarker = marker;
            // The extras are written into the activity's shared intent, so they replace the values
            // left under the same keys by earlier uses; the marker title travels as the route
            // name.
            this.activity.markerListIntent.putExtra("com.privilia.android.chinahiking.intentExtraName_action", "action_click_infowindow");
            this.activity.markerListIntent.putExtra("com.privilia.android.chinahiking.intentExtraName_routeName", marker.getTitle());
            this.activity.startActivityForResult(this.activity.markerListIntent, 105);
        }
    }
}
