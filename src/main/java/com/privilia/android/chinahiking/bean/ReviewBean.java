/*
 * Mutable holder for one review: srid, aid, myName, the review text and makeTime, stored as given.
 * Build it empty and fill it through the setters, or set it in one call with the five-argument
 * constructor.
 */
package com.privilia.android.chinahiking.bean;

/**
 * A review written on a shared route.
 */
public class ReviewBean {

    private long srid;
    private String aid;
    private String myName;
    private String review;
    private long makeTime;

    public ReviewBean() {
        super();
    }

    /**
     * aid, myName and review are all Strings, so passing them in the wrong order compiles and
     * stores the text under the wrong field.
     */
    public ReviewBean(long srid, String aid, String myName, String review, long makeTime) {
        this.srid = srid;
        this.aid = aid;
        this.myName = myName;
        this.review = review;
        this.makeTime = makeTime;
    }

    public long getSrid() {
        return srid;
    }

    public void setSrid(long srid) {
        this.srid = srid;
    }

    public String getAid() {
        return aid;
    }

    public void setAid(String aid) {
        this.aid = aid;
    }

    public String getMyName() {
        return myName;
    }

    public void setMyName(String myName) {
        this.myName = myName;
    }

    public String getReview() {
        return review;
    }

    public void setReview(String review) {
        this.review = review;
    }

    public long getMakeTime() {
        return makeTime;
    }

    public void setMakeTime(long makeTime) {
        this.makeTime = makeTime;
    }

}
