/*
 * Mutable holder with a no-argument constructor and a full constructor that stores all eight
 * fields as given, with no checks or copies.
 */
package com.privilia.android.chinahiking.bean;

/**
 * A group that routes are shared with (sgid is the server's group id).
 */
public class GroupBean {

    private String groupName;
    private String groupNo;
    private String password;
    private String myName;
    private String aid;
    /**
     * A long timestamp; the no-argument constructor leaves it and sgid at 0 and every string at
     * null.
     */
    private long makeTime;
    private long sgid;
    private int travelMode;

    public GroupBean() {
        super();
    }

    /**
     * Arguments are stored in the order given; the five adjacent Strings can be swapped without a
     * compile error.
     */
    public GroupBean(String groupName, String groupNo, String password, String myName, String aid, long makeTime, long sgid, int travelMode) {
        this.groupName = groupName;
        this.groupNo = groupNo;
        this.password = password;
        this.myName = myName;
        this.aid = aid;
        this.makeTime = makeTime;
        this.sgid = sgid;
        this.travelMode = travelMode;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupNo() {
        return groupNo;
    }

    public void setGroupNo(String groupNo) {
        this.groupNo = groupNo;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getMyName() {
        return myName;
    }

    public void setMyName(String myName) {
        this.myName = myName;
    }

    public String getAid() {
        return aid;
    }

    public void setAid(String aid) {
        this.aid = aid;
    }

    public long getMakeTime() {
        return makeTime;
    }

    public void setMakeTime(long makeTime) {
        this.makeTime = makeTime;
    }

    public long getSgid() {
        return sgid;
    }

    public void setSgid(long sgid) {
        this.sgid = sgid;
    }

    public int getTravelMode() {
        return travelMode;
    }

    public void setTravelMode(int travelMode) {
        this.travelMode = travelMode;
    }

}
