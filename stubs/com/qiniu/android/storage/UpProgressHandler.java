// Stand-in for Qiniu UpProgressHandler: called on the main thread with the share of the file sent.
package com.qiniu.android.storage;

public interface UpProgressHandler {
    void progress(String key, double percent);
}
