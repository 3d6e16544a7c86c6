package com.tapsdk.tapad.data;

/**
 * Settings the ad server sends beside its ads; AdRequester keeps the latest. Until an answer has
 * brought them they are null and 0.
 */
public class AdSettings {
    private static final AdSettings instance = new AdSettings();

    private volatile String backgroundImageUrl;
    private volatile long splashTimeoutMillis;

    public static AdSettings getInstance() {
        return instance;
    }

    public String getBackgroundImageUrl() {
        return backgroundImageUrl;
    }

    public long getSplashTimeoutMillis() {
        return splashTimeoutMillis;
    }

    void update(String backgroundImageUrl, long splashTimeoutMillis) {
        this.backgroundImageUrl = backgroundImageUrl;
        this.splashTimeoutMillis = splashTimeoutMillis;
    }
}
