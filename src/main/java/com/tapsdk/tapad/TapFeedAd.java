package com.tapsdk.tapad;

import android.view.ViewGroup;

public interface TapFeedAd {

    /**
     * Fills container with this ad and tracks it there.
     */
    void registerViewForInteraction(ViewGroup container, AdInteractionListener listener);

    interface AdInteractionListener {
        void onAdShow(TapFeedAd ad);

        void onAdClick(TapFeedAd ad);
    }
}
