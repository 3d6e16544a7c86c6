package com.tapsdk.tapad.internal.tracker;

import java.util.Map;

/**
 * Singleton front end for the shared tracker thread; every instance posts to the same static
 * thread.
 */
public class AdTracker {

    static TrackerThread thread;

    private AdTracker() {
    }

    public static AdTracker getInstance() {
        return InstanceHolder.instance;
    }

    static {
        // The worker starts when the class loads; URLs sent before its looper is prepared wait for
        // it.
        thread = new TrackerThread("TapADTracker_Thread");
        thread.start();
    }

    public void track(String url) {
        // Null or empty URLs are ignored.
        if (url == null || url.length() == 0) {
            return;
        }
        thread.track(url);
    }

    public void track(String url, Map<String, String> params) {
        if (url == null || url.length() == 0) {
            return;
        }
        thread.enqueueTrack(url, params);
    }

    static class InstanceHolder {
        static AdTracker instance = new AdTracker();
    }
}
