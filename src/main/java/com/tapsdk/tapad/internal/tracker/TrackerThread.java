package com.tapsdk.tapad.internal.tracker;

import android.os.HandlerThread;

import java.util.Map;

public class TrackerThread extends HandlerThread {
    private TrackHandler handler;

    public TrackerThread(String name) {
        super(name, 5);
    }

    void track(String url) {
        enqueueTrack(url, null);
    }

    void enqueueTrack(String url, Map<String, String> params) {
        if (handler == null) {
            // getLooper() waits until the looper is prepared, so no URL is dropped.
            handler = new TrackHandler(getLooper());
        }
        handler.enqueueTrack(url, params);
    }

    @Override
    protected void onLooperPrepared() {
        super.onLooperPrepared();
        // This runs on the tracker thread. A URL sent before it makes the handler itself; both
        // handlers post to the same looper.
        handler = new TrackHandler(getLooper());
    }
}
