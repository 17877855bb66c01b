// Stand-in for Qiniu ResponseInfo: HTTP status and error of one upload.
package com.qiniu.android.http;

public final class ResponseInfo {
    public static final int NetworkError = -1;
    public static final int Cancelled = -2;
    public static final int InvalidFile = -3;

    public final int statusCode;
    public final String reqId;
    public final String error;
    public final String host;
    public final double duration;

    public ResponseInfo(int statusCode, String reqId, String error, String host, double duration) {
        this.statusCode = statusCode;
        this.reqId = reqId;
        this.error = error;
        this.host = host;
        this.duration = duration;
    }

    public boolean isOK() {
        return statusCode == 200 && error == null;
    }

    public boolean isCancelled() {
        return statusCode == Cancelled;
    }

    @Override
    public String toString() {
        return "{ResponseInfo: status:" + statusCode + ", reqId:" + reqId + ", host:" + host
                + ", duration:" + duration + " s, error:" + error + "}";
    }
}
