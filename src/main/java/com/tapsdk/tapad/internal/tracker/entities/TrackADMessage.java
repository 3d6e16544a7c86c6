package com.tapsdk.tapad.internal.tracker.entities;

import java.util.Map;

/**
 * One tracking hit waiting to be sent.
 */
public class TrackADMessage {
    public final String url;
    public final Map<String, String> params;
    private int retryCount;

    public TrackADMessage(String url, Map<String, String> params) {
        this.url = url;
        this.params = params;
    }

    /**
     * How often this was called before: 0 on the first call, 1 on the second, and so on.
     */
    public int retryCount() {
        return retryCount++;
    }
}
