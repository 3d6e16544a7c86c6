/*
 * Interstitial ad returned to the app after loading. show() picks a display path from the material
 * type and hands off to the loader that fetched it, passing the listener current at that moment.
 */
package com.tapsdk.tapad;

import android.app.Activity;

import com.tapsdk.tapad.model.entities.AdInfo;

class InterstitialAdImpl implements TapInterstitialAd {
    final InterstitialLoadConsumer consumer;
    final AdInfo info;
    InterstitialAdInteractionListener listener;

    InterstitialAdImpl(InterstitialLoadConsumer loadConsumer, AdInfo data) {
        this.consumer = loadConsumer;
        this.info = data;
    }

    @Override
    public void dispose() {

    }

    @Override
    public void setInteractionListener(InterstitialAdInteractionListener interstitialAdInteractionListener) {
        listener = interstitialAdInteractionListener;
    }

    @Override
    public void show(final Activity activity) {
        int type = info.materialInfo.materialType;
        // Type 2 opens the stub interstitial activity and type 1 shows a dialog built in the
        // loader; any other type shows nothing.
        if (type == 2) {
            consumer.adNative.showStubInterstitialActivity(activity, info, consumer.request, listener);
        } else if (type == 1) {
            consumer.adNative.showGraphicInterstitial(activity, info, consumer.request, listener);
        }
    }

}
