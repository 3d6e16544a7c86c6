/*
 * An interstitial that is shown inside a host activity and reports show, close and error through
 * the listener set on it.
 */
package com.tapsdk.tapad;

import android.app.Activity;

public interface TapInterstitialAd {

    void setInteractionListener(InterstitialAdInteractionListener listener);

    void show(Activity activity);

    void dispose();

    interface InterstitialAdInteractionListener {
        void onAdShow();

        void onAdClose();

        void onAdError();
    }
}
