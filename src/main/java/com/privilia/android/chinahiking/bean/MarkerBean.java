/*
 * Mutable marker holder whose full constructor sets seven fields; selected is left out and starts
 * false until setSelected is called.
 */
package com.privilia.android.chinahiking.bean;

/**
 * A marker of the map: position, title, colour index and the time it was made.
 */
public class MarkerBean {

    private long mid;
    private double latitude;
    private double longitude;
    private String title;
    private String snippet;
    private int color;
    private long makeTime;
    /**
     * Not set by either constructor, so every new marker starts unselected.
     */
    private boolean selected;

    public MarkerBean() {
        super();
    }

    /**
     * Title and snippet are stored as given, null included; title and snippet are adjacent
     * Strings, so swapping them still compiles.
     */
    public MarkerBean(long mid, double latitude, double longitude, String title, String snippet, int color, long makeTime) {
        this.mid = mid;
        this.latitude = latitude;
        this.longitude = longitude;
        this.title = title;
        this.snippet = snippet;
        this.color = color;
        this.makeTime = makeTime;
    }

    public long getMid() {
        return mid;
    }

    public void setMid(long mid) {
        this.mid = mid;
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

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public long getMakeTime() {
        return makeTime;
    }

    public void setMakeTime(long makeTime) {
        this.makeTime = makeTime;
    }

    /**
     * Named getSelected rather than isSelected, so callers must use this exact name.
     */
    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

}
