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

    void enqueueTrack(String url, Map<String, String> headers) {
        if (handler == null) {
            return;
        }
        handler.enqueueTrack(url, headers);
    }

    @Override
    protected void onLooperPrepared() {
        super.onLooperPrepared();
        // This runs on the tracker thread. Until it does, handler is null and enqueueTrack
        // discards URLs.
        handler = new TrackHandler(getLooper());
    }
}
