// Stand-in for the AMap SDK's GeocodeSearch: hands on to android.location.Geocoder (its listener form from API 33, else on a worker thread) and calls the listener on the main thread with AMap's codes (1000 success, 1900 no geocoder, 1902 geocoder error).
package com.amap.api.services.geocoder;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GeocodeSearch {
    private static final int MAX_RESULTS = 10;

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int rCode);

        void onGeocodeSearched(GeocodeResult result, int rCode);
    }

    private final Geocoder geocoder;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) {
        this.geocoder = new Geocoder(context);
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    public void getFromLocationNameAsyn(GeocodeQuery query) {
        if (!Geocoder.isPresent()) {
            geocoded(null, 1900);
        } else if (Build.VERSION.SDK_INT >= 33) {
            geocoder.getFromLocationName(query.locationName, MAX_RESULTS, new Geocoder.GeocodeListener() {
                @Override
                public void onGeocode(List<Address> addresses) {
                    geocoded(addresses, 1000);
                }

                @Override
                public void onError(String errorMessage) {
                    geocoded(null, 1902);
                }
            });
        } else {
            new Thread(() -> {
                try {
                    geocoded(geocoder.getFromLocationName(query.locationName, MAX_RESULTS), 1000);
                } catch (IOException e) {
                    geocoded(null, 1902);
                }
            }).start();
        }
    }

    public void getFromLocationAsyn(RegeocodeQuery query) {
        double lat = query.point.getLatitude(), lng = query.point.getLongitude();
        if (!Geocoder.isPresent()) {
            regeocoded(null, 1900);
        } else if (Build.VERSION.SDK_INT >= 33) {
            geocoder.getFromLocation(lat, lng, 1, new Geocoder.GeocodeListener() {
                @Override
                public void onGeocode(List<Address> addresses) {
                    regeocoded(addresses, 1000);
                }

                @Override
                public void onError(String errorMessage) {
                    regeocoded(null, 1902);
                }
            });
        } else {
            new Thread(() -> {
                try {
                    regeocoded(geocoder.getFromLocation(lat, lng, 1), 1000);
                } catch (IOException e) {
                    regeocoded(null, 1902);
                }
            }).start();
        }
    }

    private void geocoded(List<Address> addresses, int code) {
        GeocodeResult result = null;
        if (code == 1000) {
            List<GeocodeAddress> found = new ArrayList<>();
            if (addresses != null) {
                for (Address a : addresses) {
                    if (a.hasLatitude() && a.hasLongitude()) {
                        found.add(new GeocodeAddress(formatAddress(a), new LatLonPoint(a.getLatitude(), a.getLongitude())));
                    }
                }
            }
            result = new GeocodeResult(found);
        }
        final GeocodeResult r = result;
        mainHandler.post(() -> {
            if (listener != null) listener.onGeocodeSearched(r, code);
        });
    }

    private void regeocoded(List<Address> addresses, int code) {
        RegeocodeResult result = null;
        if (code == 1000) {
            Address a = addresses == null || addresses.isEmpty() ? null : addresses.get(0);
            // Only country, province and city are filled in, from the first platform address,
            // while AMap's own reverse-geocode answer carries further parts of the address.
            result = new RegeocodeResult(a == null ? null
                    : new RegeocodeAddress(a.getCountryName(), a.getAdminArea(), a.getLocality()));
        }
        final RegeocodeResult r = result;
        mainHandler.post(() -> {
            if (listener != null) listener.onRegeocodeSearched(r, code);
        });
    }

    private static String formatAddress(Address a) {
        // The formatted address is the platform address lines joined by spaces, or the feature
        // name when there are none, not AMap's own formatted text.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(a.getAddressLine(i));
        }
        return sb.length() > 0 ? sb.toString() : a.getFeatureName();
    }
}
