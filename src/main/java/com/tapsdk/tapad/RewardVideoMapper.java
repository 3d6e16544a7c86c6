/*
 * Side-effect step in the reward video chain: on the main thread it announces the ad to
 * onRewardVideoAdLoad, then passes the same AdInfo on unchanged so the media fetch and caching
 * steps can continue.
 */
package com.tapsdk.tapad;

import com.tapsdk.tapad.model.entities.AdInfo;

import io.reactivex.functions.Function;

class RewardVideoMapper implements Function<AdInfo, AdInfo> {
    final TapAdNativeImpl adNative;
    final TapAdNative.RewardVideoAdListener listener;
    final AdRequest request;

    RewardVideoMapper(TapAdNativeImpl adNative, TapAdNative.RewardVideoAdListener listener, AdRequest request) {
        this.adNative = adNative;
        this.listener = listener;
        this.request = request;
    }

    @Override
    public AdInfo apply(AdInfo adInfo) throws Exception {
        if (listener != null) {
            listener.onRewardVideoAdLoad(new RewardVideoAdWrapper(this, adInfo));
        }

        // 返回原始数据
        return adInfo;
    }
}
