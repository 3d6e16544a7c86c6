/*
 * Registry callback that relays playback events from the stub activity to the listener of the
 * RewardVideoAdWrapper that created it.
 */
package com.tapsdk.tapad;

import com.tapsdk.tapad.internal.AdCallbackRegistry;

class RewardVideoCallbackForwarder implements AdCallbackRegistry.Callback {
    /**
     * Keeps the wrapper rather than its listener, so each event uses whatever listener the wrapper
     * holds at that moment.
     */
    final RewardVideoAdWrapper owner;

    RewardVideoCallbackForwarder(RewardVideoAdWrapper rewardVideoAdWrapper) {
        this.owner = rewardVideoAdWrapper;
    }

    @Override
    public void onAdClose() {
        // After dispose() clears the wrapper's listener, this check turns every event into a
        // no-op.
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
