// Stand-in for OkGo (com.lzy.okgo): upload/download progress snapshot, written for this app.
package com.lzy.okgo.model;

public class Progress {
    public long currentSize;
    public long totalSize;
    public float fraction;

    public Progress(long currentSize, long totalSize) {
        this.currentSize = currentSize;
        this.totalSize = totalSize;
        this.fraction = totalSize > 0 ? Math.min(1f, (float) currentSize / totalSize) : 0f;
    }
}
