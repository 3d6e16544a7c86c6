/*
 * Records ad tracking URLs on the tracker thread's looper by submitting each one to the "AdRecord"
 * store. enqueueTrack wraps a URL and its optional parameters in a TrackADMessage and posts it.
 * handleMessage checks the payload type and passes it to trackMessage, which calls saveRecord and,
 * if that fails, reposts the same message while retryCount() returns less than 1. Any exception
 * thrown while a message is handled is printed and swallowed, so the looper keeps running.
 */
package com.tapsdk.tapad.internal.tracker;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.tapsdk.tapad.TapADManager;
import com.tapsdk.tapad.internal.record.AdRecordStore;
import com.tapsdk.tapad.internal.record.exception.RecordException;
import com.tapsdk.tapad.internal.record.util.UrlBuilder;
import com.tapsdk.tapad.internal.tracker.entities.TrackADMessage;

import java.io.IOException;
import java.util.Map;

public class TrackHandler extends Handler {
    private static final String TAG = "TapADTrackerHandler";
    private static final int MSG_TRACK = 1;
    /**
     * Has the same value as MSG_TRACK, so a retry posted by trackMessage goes through the same
     * switch case as a fresh message.
     */
    private static final int MSG_RETRY = MSG_TRACK;

    public TrackHandler(Looper looper) {
        super(looper);
    }

    private boolean saveRecord(TrackADMessage track) {
        AdRecordStore store = TapADManager.getInstance().getRecordStore("AdRecord");
        try {
            String url = track.url;
            // With params present, UrlBuilder folds them into the URL before it is stored; with
            // null params the bare URL is stored.
            if (track.params != null) {
                url = UrlBuilder.build(url, track.params);
            }
            store.submit(url);
            return true;
        } catch (IOException | RecordException ignore) {
            return false;
        }
    }

    public void trackMessage(TrackADMessage track) {
        if (saveRecord(track))
            return;

        if (track.retryCount() < 1) {
            sendMessage(Message.obtain(this, MSG_RETRY, track));
        }
    }

    public void enqueueTrack(String url, Map<String, String> params) {
        sendMessage(Message.obtain(this, MSG_TRACK, new TrackADMessage(url, params)));
    }

    @Override
    public void handleMessage(Message msg) {
        try {
            switch (msg.what) {
                case MSG_TRACK:
                    // A payload that is not a TrackADMessage is dropped without a retry.
                    if (!(msg.obj instanceof TrackADMessage)) {
                        break;
                    }
                    trackMessage((TrackADMessage) msg.obj);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
