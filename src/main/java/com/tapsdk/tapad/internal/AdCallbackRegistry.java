package com.tapsdk.tapad.internal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands the callbacks of a shown ad to the activity that plays it, by the id the intent carries.
 */
public class AdCallbackRegistry {
    private static final Map<Integer, Callback> callbacks = new ConcurrentHashMap<>();

    public static void register(int id, Callback callback) {
        callbacks.put(id, callback);
    }

    public static void unregister(int id) {
        callbacks.remove(id);
    }

    public static Callback get(int id) {
        return callbacks.get(id);
    }

    public interface Callback {
        void onAdShow();

        void onAdClose();

        void onVideoComplete();

        void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int code, String message);

        void onSkippedVideo();

        void onVideoError();
    }
}
