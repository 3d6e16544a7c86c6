package com.tapsdk.tapad;

import android.app.Activity;
import android.view.View;

public interface TapBannerAd {

    void setBannerInteractionListener(BannerInteractionListener listener);

    /**
     * gravity 0 pins the banner to the top, any other value to the bottom, offsetY away from it.
     */
    void show(Activity activity, int gravity, int offsetY);

    View getBannerView();

    void dispose();

    interface BannerInteractionListener {
        void onAdClick();

        void onDownloadClick();

        void onAdClose();
    }
}
