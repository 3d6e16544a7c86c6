/*
 * Last step of the reward video chain, run after the media fetch. It reports the ad to
 * onRewardVideoCached as a new CachedRewardVideoAd, separate from the wrapper that
 * RewardVideoMapper sent earlier.
 */
package com.tapsdk.tapad;

import com.tapsdk.tapad.model.entities.AdInfo;

import io.reactivex.functions.Consumer;

class RewardVideoLoadConsumer implements Consumer<AdInfo> {
    final TapAdNativeImpl adNative;
    final TapAdNative.RewardVideoAdListener listener;
    final AdRequest request;

    RewardVideoLoadConsumer(TapAdNativeImpl adNative, TapAdNative.RewardVideoAdListener listener, AdRequest request) {
        this.adNative = adNative;
        this.listener = listener;
        this.request = request;
    }

    @Override
    public void accept(AdInfo data) throws Exception {
        if (listener != null) {
            listener.onRewardVideoCached(new CachedRewardVideoAd(this, data));
        }
    }
}
