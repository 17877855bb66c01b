// Stand-in for the AMap SDK's AMapLocationClient: hands on to Android's LocationManager (GPS provider, main looper) and delivers each fix as an AMapLocation to its AMapLocationListener.
package com.amap.api.location;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

public class AMapLocationClient {
    private final LocationManager locationManager;
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private AMapLocationListener listener;
    private LocationListener updates;

    public AMapLocationClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void startLocation() {
        if (updates == null) {
            updates = location -> {
                if (listener != null) {
                    listener.onLocationChanged(new AMapLocation(location));
                }
            };
        }
        try {
            // Only the GPS provider is asked, whatever the option's mode; the SDK's high-accuracy
            // mode also uses network positioning.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, option.getInterval(), 0f,
                    updates, Looper.getMainLooper());
        } catch (SecurityException e) {
            Log.w("AMapLocationClient", "no location permission", e);
        }
    }

    public void stopLocation() {
        if (updates != null) {
            locationManager.removeUpdates(updates);
            updates = null;
        }
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }
}
