/*
 * Every Observable here defers its blocking HTTP or SharedPreferences work until subscription.
 * fetch is shared by direct requests and preloads. As a side effect, each parsed answer pushes its
 * settings, when present, into AdSettings and always pushes its config into RemoteConfig.
 * Preloaded lists are stored as JSON under a key made of type and space. requestCachedAds and
 * getCachedTrackIds read that list, and removeCachedAd rewrites it without the given ad.
 */
package com.tapsdk.tapad.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.internal.AdType;
import com.tapsdk.tapad.internal.remoteconfig.RemoteConfig;
import com.tapsdk.tapad.model.entities.AdInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import io.reactivex.Observable;

/**
 * Asks the ad server for ads: GET {baseUrl}/ads?space_id=..&type=.. answers
 * {"ads": [AdInfo...], "settings": {...}, "config": {...}}. Splash ads are preloaded into a cache
 * kept in SharedPreferences, one entry per space.
 */
public class AdRequester {
    private static final String CACHE_NAME = "tapad_ad_cache";
    private final Gson gson = new Gson();
    /**
     * The cache is opened through the application context, so the requester keeps no reference to
     * the context it was given.
     */
    private final SharedPreferences cache;

    public AdRequester(Context context) {
        cache = context.getApplicationContext().getSharedPreferences(CACHE_NAME, Context.MODE_PRIVATE);
    }

    public Observable<List<AdInfo>> requestAds(final AdRequest request, final TapAdConfig config, final AdType adType) {
        return Observable.fromCallable(new Callable<List<AdInfo>>() {
            @Override
            public List<AdInfo> call() throws Exception {
                return fetch(request, config, adType);
            }
        });
    }

    public Observable<Boolean> preloadAds(final AdRequest request, final TapAdConfig config, final AdType adType) {
        return Observable.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // A preload replaces the space's whole cached list, so an answer with no ads
                // clears it.
                writeCache(request, adType, fetch(request, config, adType));
                return true;
            }
        });
    }

    /**
     * Reads only the local cache, with no network. It yields an empty list when nothing was
     * preloaded.
     */
    public Observable<List<AdInfo>> requestCachedAds(final AdRequest request, TapAdConfig config, final AdType adType) {
        return Observable.fromCallable(new Callable<List<AdInfo>>() {
            @Override
            public List<AdInfo> call() {
                return readCache(request, adType);
            }
        });
    }

    /**
     * Runs at once on the caller's thread, unlike the Observable methods.
     */
    public List<String> getCachedTrackIds(AdRequest request, TapAdConfig config, AdType adType) {
        List<String> trackIds = new ArrayList<>();
        for (AdInfo adInfo : readCache(request, adType)) {
            trackIds.add(adInfo.trackId);
        }
        return trackIds;
    }

    /**
     * Holds the lock across read, filter and write, so two removals cannot each write back a list
     * that still holds the other's ad. Every entry with a matching id is dropped. A null id drops
     * nothing but still rewrites the list.
     */
    public synchronized void removeCachedAd(String trackId, AdRequest request, TapAdConfig config, AdType adType) {
        List<AdInfo> adInfoList = readCache(request, adType);
        for (Iterator<AdInfo> iterator = adInfoList.iterator(); iterator.hasNext(); ) {
            if (trackId != null && trackId.equals(iterator.next().trackId)) iterator.remove();
        }
        writeCache(request, adType, adInfoList);
    }

    private List<AdInfo> fetch(AdRequest request, TapAdConfig config, AdType adType) throws IOException {
        URL url = new URL(config.baseUrl + "/ads?space_id=" + request.spaceId + "&type=" + adType.name());
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("ad server answered " + code);
            }
            try (InputStream in = connection.getInputStream()) {
                // Gson returns null for an empty body, which the next line turns into an error.
                Answer answer = gson.fromJson(new InputStreamReader(in, "UTF-8"), Answer.class);
                if (answer == null) throw new IOException("empty answer");
                if (answer.settings != null) {
                    AdSettings.getInstance().update(answer.settings.backgroundImageUrl, answer.settings.splashTimeoutMillis);
                }
                // This is called even when the answer has no "config", in which case it receives
                // null.
                RemoteConfig.getInstance().update(answer.config);
                // A missing "ads" field counts as no ads, not as an error.
                return answer.ads != null ? answer.ads : new ArrayList<AdInfo>();
            }
        } finally {
            connection.disconnect();
        }
    }

    private String cacheKey(AdRequest request, AdType adType) {
        // For example, SplashAd and space 1001 give "SplashAd_1001".
        return adType.name() + "_" + request.spaceId;
    }

    private List<AdInfo> readCache(AdRequest request, AdType adType) {
        String json = cache.getString(cacheKey(request, adType), null);
        // A missing key, or a stored JSON null, both end up as an empty list.
        List<AdInfo> adInfoList = json == null ? null : gson.<List<AdInfo>>fromJson(json, new TypeToken<List<AdInfo>>() {
        }.getType());
        return adInfoList != null ? adInfoList : new ArrayList<AdInfo>();
    }

    private synchronized void writeCache(AdRequest request, AdType adType, List<AdInfo> adInfoList) {
        // commit writes to storage before returning, on the calling thread.
        cache.edit().putString(cacheKey(request, adType), gson.toJson(adInfoList)).commit();
    }

    /**
     * Gson fills these fields by name from the answer's top-level keys.
     */
    static class Answer {
        List<AdInfo> ads;
        Settings settings;
        JsonObject config;
    }

    static class Settings {
        String backgroundImageUrl;
        /**
         * Left at 0 when the answer omits it.
         */
        long splashTimeoutMillis;
    }
}
