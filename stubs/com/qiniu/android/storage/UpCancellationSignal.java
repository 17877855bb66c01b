// Stand-in for Qiniu UpCancellationSignal: asked before an upload whether it is cancelled.
package com.qiniu.android.storage;

public interface UpCancellationSignal {
    boolean isCancelled();
}
