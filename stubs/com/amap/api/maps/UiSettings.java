// Stand-in for the AMap SDK's UiSettings: keeps the map's control and gesture switches (scroll gestures gate MapView dragging).
package com.amap.api.maps;

public final class UiSettings {
    /**
     * Only scrollGesturesEnabled acts here; the other switches are stored but change nothing,
     * unlike the SDK.
     */
    boolean zoomControlsEnabled = true;
    boolean compassEnabled;
    boolean scrollGesturesEnabled = true;
    boolean zoomGesturesEnabled = true;
    boolean scaleControlsEnabled;
    boolean myLocationButtonEnabled;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGesturesEnabled = enabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGesturesEnabled = enabled;
    }

    public void setScaleControlsEnabled(boolean enabled) {
        scaleControlsEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }
}
