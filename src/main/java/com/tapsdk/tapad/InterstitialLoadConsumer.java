/*
 * Final step of the interstitial load chain: wraps each fetched AdInfo in an InterstitialAdImpl
 * that keeps this consumer, so show() can reach the loader and the original request.
 */
package com.tapsdk.tapad;

import com.tapsdk.tapad.model.entities.AdInfo;

import io.reactivex.functions.Consumer;

class InterstitialLoadConsumer implements Consumer<AdInfo> {
    final TapAdNativeImpl adNative;
    final TapAdNative.InterstitialAdListener listener;
    final AdRequest request;

    InterstitialLoadConsumer(TapAdNativeImpl adNative, TapAdNative.InterstitialAdListener listener, AdRequest request) {
        this.adNative = adNative;
        this.listener = listener;
        this.request = request;
    }

    @Override
    public void accept(AdInfo data) throws Exception {
        // With no listener, the loaded ad is dropped.
        if (listener != null) {
            listener.onInterstitialAdLoad(new InterstitialAdImpl(this, data));
        }
    }
}
