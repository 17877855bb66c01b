/*
 * Mutable holder for one server reply with four fields, stored exactly as given and never checked
 * or converted. Build it empty and fill it through the setters, or set all four at once with the
 * full constructor.
 */
package com.privilia.android.chinahiking.bean;

/**
 * The server's reply: an error code (0 = success), the number of records, a message (often a JSON text) and a time.
 */
public class ResponseBean {

    private int errorCode;
    private int recordsNumber;
    /**
     * Null when the object is built with the empty constructor and setMessage is never called.
     */
    private String message;
    private long latestTime;

    public ResponseBean() {
        super();
    }

    /**
     * Order is errorCode, recordsNumber, message, latestTime. The two ints sit side by side, so
     * swapping them compiles and turns a record count into an error code.
     */
    public ResponseBean(int errorCode, int recordsNumber, String message, long latestTime) {
        this.errorCode = errorCode;
        this.recordsNumber = recordsNumber;
        this.message = message;
        this.latestTime = latestTime;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getRecordsNumber() {
        return recordsNumber;
    }

    public void setRecordsNumber(int recordsNumber) {
        this.recordsNumber = recordsNumber;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public long getLatestTime() {
        return latestTime;
    }

    public void setLatestTime(long latestTime) {
        this.latestTime = latestTime;
    }

}
