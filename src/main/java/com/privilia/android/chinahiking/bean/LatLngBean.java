/*
 * Holds a latitude and longitude as doubles with no range check; the no-argument constructor
 * leaves both at 0.
 */
package com.privilia.android.chinahiking.bean;

/**
 * A bare position, as sent in the points of a shared route.
 */
public class LatLngBean {

    private double latitude;
    private double longitude;

    public LatLngBean() {
        super();
    }

    public LatLngBean(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

}
