// Stand-in for Qiniu Zone: an upload region (the stand-in uploads to the qiniu.upload.url system property).
package com.qiniu.android.common;

public abstract class Zone {
}
