/*
 * Converts route-search points of type LatLonPoint into the map type LatLng, either one at a time
 * or as a whole list.
 */
package com.privilia.android.chinahiking.route;

import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class CoordinateUtil {
    public static LatLng toLatLng(LatLonPoint point) {
        return new LatLng(point.getLatitude(), point.getLongitude());
    }

    /**
     * The result keeps input order and size; an empty list gives an empty result, and a null list
     * throws at iterator().
     */
    public static ArrayList<LatLng> toLatLngList(List<LatLonPoint> points) {
        ArrayList<LatLng> result = new ArrayList<>();
        Iterator<LatLonPoint> iterator = points.iterator();

        while(iterator.hasNext()) {
            LatLonPoint point = iterator.next();
            result.add(toLatLng(point));
        }

        return result;
    }
}
