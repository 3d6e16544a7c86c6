/*
 * A splash ad that the host either places itself through getSplashView or shows directly with
 * show. Its listener hears show, click, skip and time-over.
 */
package com.tapsdk.tapad;

import android.app.Activity;
import android.view.View;

public interface TapSplashAd {

    void setSplashInteractionListener(AdInteractionListener listener);

    View getSplashView(Activity activity);

    void show(Activity activity);

    long getExpirationTimestamp();

    void dispose();

    interface AdInteractionListener {
        void onAdShow();

        void onAdClick();

        void onAdSkip();

        void onAdTimeOver();
    }
}
