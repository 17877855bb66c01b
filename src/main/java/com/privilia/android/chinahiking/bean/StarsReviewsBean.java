/*
 * Carries the stars, reviews and shares counts for one srid as a fastjson-mapped bean, with a
 * no-argument constructor, an all-fields constructor, and unchecked getters and setters.
 */
package com.privilia.android.chinahiking.bean;

import com.alibaba.fastjson.annotation.JSONField;

public class StarsReviewsBean {

    /**
     * Its JSON keys differ from SharedRouteBean's: srid is read from sid and stars from str, while
     * rvw and shr match. As a result, the two beans do not read the same JSON alike.
     */
    @JSONField(name = "sid")
    private long srid;
    @JSONField(name = "str")
    private int stars;
    @JSONField(name = "rvw")
    private int reviews;
    @JSONField(name = "shr")
    private int shares;

    public StarsReviewsBean() {
        super();
    }

    public StarsReviewsBean(long srid, int stars, int reviews, int shares) {
        this.srid = srid;
        this.stars = stars;
        this.reviews = reviews;
        this.shares = shares;
    }

    public int getReviews() {
        return reviews;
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

    public void setReviews(int reviews) {
        this.reviews = reviews;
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

}
