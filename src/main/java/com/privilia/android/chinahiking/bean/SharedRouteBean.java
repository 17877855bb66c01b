/*
 * Holds one shared route as a plain data object that fastjson maps to and from JSON, using the
 * short keys in each @JSONField annotation rather than the Java field names. Every field has a
 * getter and setter with no checks, so any value, including null strings and lists, passes through
 * unchanged. The long constructor fills the scalar fields only. points, markerList and photoList
 * are set separately, through their setters or by deserialization.
 */
package com.privilia.android.chinahiking.bean;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

public class SharedRouteBean {

    @JSONField(name = "sgid")
    private long sgid;
    /**
     * Starts at -1 when the no-argument constructor is used, so an instance whose JSON lacks the
     * srid key reads -1 here rather than 0. sgid has no such default and reads 0.
     */
    @JSONField(name = "srid")
    private long srid = -1;
    @JSONField(name = "aid")
    private String aid;
    /**
     * Serialized under the key mnm, not the field name. Every field is renamed this way, so
     * changing a key stops this class reading JSON already written with the old one.
     */
    @JSONField(name = "mnm")
    private String myName;
    @JSONField(name = "rnm")
    private String routeName;
    @JSONField(name = "dsc")
    private String routeDesc;
    @JSONField(name = "rtp")
    private int routeType;
    @JSONField(name = "bgt")
    private long beginTime;
    @JSONField(name = "edt")
    private long endTime;
    /**
     * beginTime, endTime and duration are stored independently, and nothing here keeps duration
     * equal to endTime minus beginTime.
     */
    @JSONField(name = "dur")
    private long duration;
    @JSONField(name = "dis")
    private float distance;
    @JSONField(name = "avg")
    private float averageSpeed;
    @JSONField(name = "max")
    private float maxSpeed;
    @JSONField(name = "pto")
    private int photos;
    @JSONField(name = "sta")
    private int stars;
    @JSONField(name = "rvw")
    private int reviews;
    @JSONField(name = "shr")
    private int shares;
    @JSONField(name = "sht")
    private long shareTime;
    @JSONField(name = "ctr")
    private String country;
    @JSONField(name = "prv")
    private String province;
    @JSONField(name = "cit")
    private String city;
    /**
     * Carried as a single string, not a list. It is left out of the long constructor, so it stays
     * null until setPoints or deserialization fills it.
     */
    @JSONField(name = "pts")
    private String points;
    /**
     * Both lists are left out of the long constructor and stay null until set. The getters hand
     * back the same list object, so changes made through it show up in this bean.
     */
    @JSONField(name = "mkl")
    private List<MarkerBean> markerList;
    @JSONField(name = "phl")
    private List<PhotoBean> photoList;

    /**
     * Leaves every field at its default, with srid at -1, so a deserializer can create an instance
     * and then fill it field by field.
     */
    public SharedRouteBean() {
        super();
    }

    /**
     * Copies all arguments as given, with no validation. The srid passed in replaces the -1
     * default; points and both lists are not parameters and remain null.
     */
    public SharedRouteBean(long sgid, long srid, String aid, String myName, String routeName, String routeDesc, int routeType, long beginTime, long endTime, long duration, float distance, float averageSpeed, float maxSpeed, int photos, int stars, int reviews, int shares, long shareTime, String country, String province, String city) {
        this.sgid = sgid;
        this.srid = srid;
        this.aid = aid;
        this.myName = myName;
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
        this.stars = stars;
        this.reviews = reviews;
        this.shares = shares;
        this.shareTime = shareTime;
        this.country = country;
        this.province = province;
        this.city = city;
    }

    public String getAid() {
        return aid;
    }

    public float getAverageSpeed() {
        return averageSpeed;
    }

    public long getBeginTime() {
        return beginTime;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public float getDistance() {
        return distance;
    }

    public long getDuration() {
        return duration;
    }

    public long getEndTime() {
        return endTime;
    }

    public float getMaxSpeed() {
        return maxSpeed;
    }

    public String getMyName() {
        return myName;
    }

    public int getPhotos() {
        return photos;
    }

    public String getPoints() {
        return points;
    }

    public String getProvince() {
        return province;
    }

    public int getReviews() {
        return reviews;
    }

    public String getRouteDesc() {
        return routeDesc;
    }

    public String getRouteName() {
        return routeName;
    }

    public int getRouteType() {
        return routeType;
    }

    public long getSgid() {
        return sgid;
    }

    public long getShareTime() {
        return shareTime;
    }

    public int getShares() {
        return shares;
    }

    public long getSrid() {
        return srid;
    }

    public int getStars() {
        return stars;
    }

    public void setAid(String aid) {
        this.aid = aid;
    }

    public void setAverageSpeed(float averageSpeed) {
        this.averageSpeed = averageSpeed;
    }

    public void setBeginTime(long beginTime) {
        this.beginTime = beginTime;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setMaxSpeed(float maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public void setMyName(String myName) {
        this.myName = myName;
    }

    public void setPhotos(int photos) {
        this.photos = photos;
    }

    public void setPoints(String points) {
        this.points = points;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public void setReviews(int reviews) {
        this.reviews = reviews;
    }

    public void setRouteDesc(String routeDesc) {
        this.routeDesc = routeDesc;
    }

    public void setRouteName(String routeName) {
        this.routeName = routeName;
    }

    public void setRouteType(int routeType) {
        this.routeType = routeType;
    }

    public void setSgid(long sgid) {
        this.sgid = sgid;
    }

    public void setShareTime(long shareTime) {
        this.shareTime = shareTime;
    }

    public void setShares(int shares) {
        this.shares = shares;
    }

    public void setSrid(long srid) {
        this.srid = srid;
    }

    public void setStars(int stars) {
        this.stars = stars;
    }

    /**
     * Returns the stored reference itself, which may be null. Callers that modify it modify this
     * bean's list.
     */
    public List<MarkerBean> getMarkerList() {
        return markerList;
    }

    public void setMarkerList(List<MarkerBean> markerList) {
        this.markerList = markerList;
    }

    public List<PhotoBean> getPhotoList() {
        return photoList;
    }

    public void setPhotoList(List<PhotoBean> photoList) {
        this.photoList = photoList;
    }
}
