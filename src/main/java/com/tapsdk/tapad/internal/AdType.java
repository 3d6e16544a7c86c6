/*
 * Each constant's name is sent as the request's type parameter and prefixes its cache key in
 * AdRequester.
 */
package com.tapsdk.tapad.internal;

public enum AdType {
    Banner, NativeFeedAd, InterstitialAd, RewardedAd, SplashAd
}
