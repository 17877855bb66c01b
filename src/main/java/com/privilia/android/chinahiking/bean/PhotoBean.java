/*
 * Plain data holder for one photo's id, orientation, coordinates, file path and capture time, with
 * no checks or conversion. Build it empty and fill it through the setters, or set all six fields
 * in one call with the full constructor.
 */
package com.privilia.android.chinahiking.bean;

/**
 * A photo taken during a route, with the position it was taken at.
 */
public class PhotoBean {

    private long id;
    private int orientation;
    private double latitude;
    private double longitude;
    private String path;
    private long takeTime;

    /**
     * Leaves every field at its Java default: zero numbers and a null path. A caller must set the
     * path before reading getPath if it needs a value.
     */
    public PhotoBean() {
        super();
    }

    /**
     * Argument order is id, orientation, latitude, longitude, path, takeTime. Latitude and
     * longitude are both double, so swapping them still compiles and silently moves the photo.
     */
    public PhotoBean(long id, int orientation, double latitude, double longitude, String path, long takeTime) {
        this.id = id;
        this.orientation = orientation;
        this.latitude = latitude;
        this.longitude = longitude;
        this.path = path;
        this.takeTime = takeTime;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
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

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getTakeTime() {
        return takeTime;
    }

    public void setTakeTime(long takeTime) {
        this.takeTime = takeTime;
    }

}
