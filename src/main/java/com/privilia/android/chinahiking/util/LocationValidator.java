/*
 * Accepts a non-null location whose latitude lies within ±90 and whose longitude lies within ±180,
 * bounds included.
 */
package com.privilia.android.chinahiking.util;

import android.location.Location;

public class LocationValidator {

    public static boolean isValidLocation(Location location){
        return location != null && Math.abs(location.getLatitude()) <= 90
                && Math.abs(location.getLongitude()) <= 180; 
    }
}
