/*
 * Registry callback that forwards each playback event to the current listener of the owning
 * CachedRewardVideoAd.
 */
package com.tapsdk.tapad;

import com.tapsdk.tapad.internal.AdCallbackRegistry;

/**
 * One instance is created per showRewardVideoAd call, and its hash code becomes the registry id.
 */
class RewardAdCallback implements AdCallbackRegistry.Callback {
    final CachedRewardVideoAd owner;

    RewardAdCallback(CachedRewardVideoAd cachedRewardVideoAd) {
        this.owner = cachedRewardVideoAd;
    }

    @Override
    public void onAdClose() {
        // The listener is read at event time, so a listener set after show() still gets events.
        // Once dispose() nulls it, every event is dropped.
        if (owner.listener != null) {
            owner.listener.onAdClose();
        }
    }

    @Override
    public void onAdShow() {
        if (owner.listener != null) {
            owner.listener.onAdShow();
        }
    }

    @Override
    public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int code, String message) {
        if (owner.listener != null) {
            owner.listener.onRewardVerify(rewardVerify, rewardAmount, rewardName, code, message);
        }
    }

    @Override
    public void onSkippedVideo() {
        if (owner.listener != null) {
            owner.listener.onSkippedVideo();
        }
    }

    @Override
    public void onVideoComplete() {
        if (owner.listener != null) {
            owner.listener.onVideoComplete();
        }
    }

    @Override
    public void onVideoError() {
        if (owner.listener != null) {
            owner.listener.onVideoError();
        }
    }
}
