/*
 * Mutable holder with doubles for position and altitude, floats for speed, bearing and accuracy,
 * and a long time; no value is checked.
 */
package com.privilia.android.chinahiking.bean;

/**
 * One fix of a track, as stored in tPosition and sent in live broadcasts.
 */
public class LocationBean {

    private double latitude;
    private double longitude;
    private double altitude;
    /**
     * Floats, the same type Android's Location returns for these values, so they copy over without
     * conversion.
     */
    private float speed;
    private float bearing;
    private float accuracy;
    private long locationTime;

    /**
     * Every field starts at 0, so a time of 0 cannot be told apart from a fix whose time was never
     * set.
     */
    public LocationBean() {
        super();
    }

    /**
     * Takes latitude, longitude and altitude, then speed, bearing and accuracy; swapping any of
     * the three floats still compiles.
     */
    public LocationBean(double latitude, double longitude, double altitude, float speed, float bearing, float accuracy, long locationTime) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.speed = speed;
        this.bearing = bearing;
        this.accuracy = accuracy;
        this.locationTime = locationTime;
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

    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public float getBearing() {
        return bearing;
    }

    public void setBearing(float bearing) {
        this.bearing = bearing;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public long getLocationTime() {
        return locationTime;
    }

    public void setLocationTime(long locationTime) {
        this.locationTime = locationTime;
    }

}
