/*
 * Delivers the chosen splash AdInfo to onSplashAdLoad as a SplashAdImpl that keeps this consumer
 * for access to the request. The listener is called without a null check, so it must be non-null.
 */
package com.tapsdk.tapad;

import com.tapsdk.tapad.model.entities.AdInfo;

import io.reactivex.functions.Consumer;

class SplashLoadConsumer implements Consumer<AdInfo> {
    final TapAdNativeImpl adNative;
    final TapAdNative.SplashAdListener listener;
    final AdRequest request;

    SplashLoadConsumer(TapAdNativeImpl adNative, TapAdNative.SplashAdListener listener, AdRequest request) {
        this.adNative = adNative;
        this.listener = listener;
        this.request = request;
    }

    @Override
    public void accept(AdInfo data) throws Exception {
        listener.onSplashAdLoad(new SplashAdImpl(this, data));
    }
}
