/*
 * A reward video played inside a host activity. Its listener has the same six callbacks as
 * AdCallbackRegistry.Callback, including the reward check with its amount, name, code and message.
 */
package com.tapsdk.tapad;

import android.app.Activity;

public interface TapRewardVideoAd {

    void setRewardAdInteractionListener(RewardAdInteractionListener listener);

    void showRewardVideoAd(Activity activity);

    void dispose();

    interface RewardAdInteractionListener {
        void onAdShow();

        void onAdClose();

        void onVideoComplete();

        void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int code, String message);

        void onSkippedVideo();

        void onVideoError();
    }
}
