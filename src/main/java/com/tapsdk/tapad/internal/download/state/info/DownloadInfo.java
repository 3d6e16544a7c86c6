package com.tapsdk.tapad.internal.download.state.info;

/**
 * The size of a task's file and how much of it is on disk so far.
 */
public class DownloadInfo {
    private final long totalLength;
    private volatile long totalOffset;

    public DownloadInfo(long totalLength, long totalOffset) {
        this.totalLength = totalLength;
        this.totalOffset = totalOffset;
    }

    /**
     * The response's content length, or -1 when the server gave none.
     */
    public long getTotalLength() {
        return totalLength;
    }

    public long getTotalOffset() {
        return totalOffset;
    }

    public void setTotalOffset(long totalOffset) {
        this.totalOffset = totalOffset;
    }

    @Override
    public String toString() {
        return "DownloadInfo{" + totalOffset + "/" + totalLength + "}";
    }
}
