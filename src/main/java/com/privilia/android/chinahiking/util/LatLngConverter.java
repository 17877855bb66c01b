/*
 * Converts AMap search-service LatLonPoint coordinates into map-model LatLng objects, singly or as
 * a list.
 */
package com.privilia.android.chinahiking.util;

import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;

import java.util.ArrayList;
import java.util.List;

public class LatLngConverter {

    public static LatLng toLatLng(LatLonPoint latLonPoint){
        return new LatLng(latLonPoint.getLatitude(), latLonPoint.getLongitude());
    }

    /**
     * Builds a new list in the input order. A null list throws NullPointerException from the loop.
     */
    public static ArrayList<LatLng> toLatLngList(List<LatLonPoint> latLonPointList){
        ArrayList<LatLng> latLngList = new ArrayList<LatLng>();
        for (LatLonPoint lpt : latLonPointList) {
            latLngList.add(toLatLng(lpt));
        }
        return latLngList;
    }

}
