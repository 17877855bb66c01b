/*
 * Mutable holder of one route's identity, timing, totals and display settings. The full
 * constructor sets fourteen fields. country, province, city and selected are set only through
 * setters, so they start null or false. Nothing is derived or checked here; for example, duration
 * is stored as given and need not equal endTime minus beginTime.
 */
package com.privilia.android.chinahiking.bean;

/**
 * A route recorded on this phone (lid is its row id in tRoute, srid its id once shared).
 */
public class MyRouteBean {

    private long lid;
    private long srid;
    private String routeName;
    private String routeDesc;
    private int routeType;
    /**
     * SelectPhotosActivity passes beginTime and endTime to the photo query, so these bound which
     * photos are offered for sharing.
     */
    private long beginTime;
    private long endTime;
    /**
     * Stored as passed in, never computed from the two times.
     */
    private long duration;
    /**
     * Distance and both speeds are floats with no unit fixed by this class.
     */
    private float distance;
    private float averageSpeed;
    private float maxSpeed;
    /**
     * A count of photos, not the photos themselves.
     */
    private int photos;
    private int arrowFrequency;
    private int speedThreshold;
    private String country;
    private String province;
    private String city;
    /**
     * Not set by the full constructor; it starts false.
     */
    private boolean selected;

    public MyRouteBean() {
        super();
    }

    /**
     * Takes three adjacent longs for the times, three floats for distance and speeds, and three
     * ints for photos, arrow frequency and speed threshold; swapping two of the same type still
     * compiles. The place fields are left null.
     */
    public MyRouteBean(long lid, long srid, String routeName, String routeDesc, int routeType, long beginTime, long endTime, long duration, float distance, float averageSpeed, float maxSpeed, int photos, int arrowFrequency, int speedThreshold) {
        this.lid = lid;
        this.srid = srid;
        this.routeName = routeName;
        this.routeDesc = routeDesc;
        this.routeType = routeType;
        this.beginTime = beginTime;
        this.endTime = endTime;
        this.duration = duration;
        this.distance = distance;
        this.averageSpeed = averageSpeed;
        this.maxSpeed = maxSpeed;
        this.photos = photos;
        this.arrowFrequency = arrowFrequency;
        this.speedThreshold = speedThreshold;
    }

    public long getLid() {
        return lid;
    }

    public void setLid(long lid) {
        this.lid = lid;
    }

    public long getSrid() {
        return srid;
    }

    public void setSrid(long srid) {
        this.srid = srid;
    }

    public String getRouteName() {
        return routeName;
    }

    public void setRouteName(String routeName) {
        this.routeName = routeName;
    }

    public String getRouteDesc() {
        return routeDesc;
    }

    public void setRouteDesc(String routeDesc) {
        this.routeDesc = routeDesc;
    }

    public int getRouteType() {
        return routeType;
    }

    public void setRouteType(int routeType) {
        this.routeType = routeType;
    }

    public long getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(long beginTime) {
        this.beginTime = beginTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public float getAverageSpeed() {
        return averageSpeed;
    }

    public void setAverageSpeed(float averageSpeed) {
        this.averageSpeed = averageSpeed;
    }

    public float getMaxSpeed() {
        return maxSpeed;
    }

    public void setMaxSpeed(float maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public int getPhotos() {
        return photos;
    }

    public void setPhotos(int photos) {
        this.photos = photos;
    }

    public int getArrowFrequency() {
        return arrowFrequency;
    }

    public void setArrowFrequency(int arrowFrequency) {
        this.arrowFrequency = arrowFrequency;
    }

    public int getSpeedThreshold() {
        return speedThreshold;
    }

    public void setSpeedThreshold(int speedThreshold) {
        this.speedThreshold = speedThreshold;
    }

    /**
     * Filled only through setters; a route built by either constructor has null place names until
     * they are set.
     */
    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    /**
     * Named getSelected rather than isSelected, as in MarkerBean.
     */
    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

}
