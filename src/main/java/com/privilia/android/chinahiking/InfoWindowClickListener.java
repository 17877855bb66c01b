/*
 * Receives taps on marker info windows in RoutePhotoActivity2's map and reads the tapped marker's
 * snippet, but changes no activity or map state.
 */
package com.privilia.android.chinahiking;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.Marker;

class InfoWindowClickListener implements AMap.OnInfoWindowClickListener {

    final RoutePhotoActivity2 activity;

    InfoWindowClickListener(RoutePhotoActivity2 activity) {
        this.activity = activity;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // Info window clicks are not handled.
        String snippet = marker.getSnippet();
        if (snippet != null && !"".equals(snippet)) ;
    }
}
