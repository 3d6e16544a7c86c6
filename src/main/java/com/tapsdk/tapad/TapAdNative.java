/*
 * Offers one loader per ad kind, and each loader answers through its own listener, either with the
 * loaded ad or with onError. The feed loader also has a form that takes a count. The reward video
 * listener has a second callback, onRewardVideoCached, besides the load callback. pause, resume
 * and dispose follow the host's lifecycle, as ExampleActivity calls them.
 */
package com.tapsdk.tapad;

import java.util.List;

/**
 * What a host app calls to load ads. Every listener's onError gets code 9999 with a message.
 */
public interface TapAdNative {

    void loadBannerAd(AdRequest adRequest, BannerAdListener bannerAdListener);

    void loadFeedAd(AdRequest adRequest, FeedAdListener feedAdListener);

    void loadFeedAd(AdRequest adRequest, int numberOfFeedAds, FeedAdListener feedAdListener);

    void loadInterstitialAd(AdRequest adRequest, InterstitialAdListener interstitialAdListener);

    void loadRewardVideoAd(AdRequest adRequest, RewardVideoAdListener rewardVideoAdListener);

    void loadSplashAd(AdRequest adRequest, SplashAdListener splashAdListener);

    void pause();

    void resume();

    void dispose();

    interface BannerAdListener {
        void onError(int code, String message);

        void onBannerAdLoad(TapBannerAd bannerAd);
    }

    interface FeedAdListener {
        void onError(int code, String message);

        void onFeedAdLoad(List<TapFeedAd> adList);
    }

    interface InterstitialAdListener {
        void onError(int code, String message);

        void onInterstitialAdLoad(TapInterstitialAd interstitialAd);
    }

    interface RewardVideoAdListener {
        void onError(int code, String message);

        void onRewardVideoAdLoad(TapRewardVideoAd rewardVideoAd);

        void onRewardVideoCached(TapRewardVideoAd rewardVideoAd);
    }

    interface SplashAdListener {
        void onError(int code, String message);

        void onSplashAdLoad(TapSplashAd splashAd);
    }
}
