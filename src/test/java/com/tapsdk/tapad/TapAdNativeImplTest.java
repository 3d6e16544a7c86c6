/*
 * Runs TapAdNativeImpl under Robolectric against a stub ad server loaded from requests.json. Each
 * test loads ads through listeners that append strings to events, idles until a server hit or an
 * event count is reached, and then compares events. setUp builds a fresh server, activity, config
 * and implementation for every test, and tearDown stops the server. One test instead checks that
 * AdInfo and AdRequest survive being parcelled inside an Intent.
 */
package com.tapsdk.tapad;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.tapsdk.tapad.data.AdFetcher;
import com.tapsdk.tapad.data.AdRequester;
import com.tapsdk.tapad.internal.AdType;
import com.tapsdk.tapad.internal.ui.views.banner.LandscapeBannerView;
import com.tapsdk.tapad.internal.ui.views.banner.PortraitBannerView;
import com.tapsdk.tapad.model.entities.AdInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import stubs.AdServer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TapAdNativeImplTest {
    private AdServer server;
    private Activity activity;
    private TapAdConfig config;
    private TapAdNativeImpl adNative;
    /**
     * Each callback appends one string; assertions compare the list's toString, such as "[load]".
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The config points at this server's base URL, so every load goes to it.
        server = TestSupport.startServer("requests.json");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        config = new TapAdConfig(server.getBaseUrl());
        adNative = new TapAdNativeImpl(activity, config);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * On load the banner is shown at once with show(activity, 1, 0), and only then is "load"
     * recorded; errors are recorded as "code message".
     */
    private TapAdNative.BannerAdListener bannerListener() {
        return new TapAdNative.BannerAdListener() {
            @Override
            public void onError(int code, String message) {
                events.add(code + " " + message);
            }

            @Override
            public void onBannerAdLoad(TapBannerAd bannerAd) {
                bannerAd.show(activity, 1, 0);
                events.add("load");
            }
        };
    }

    @Test
    public void loadWithoutConfigFailsAtOnce() {
        // The assert runs without idling, so onError(9999, "not yet initialized") must arrive
        // during the load call itself.
        new TapAdNativeImpl(activity, null).loadBannerAd(TestSupport.request(1), bannerListener());
        assertEquals("[9999 not yet initialized]", events.toString());
    }

    @Test
    public void adInfoAndRequestSurviveAnIntent() {
        // Covers a double, a nested object, a list of objects and a list of strings.
        AdInfo adInfo = new Gson().fromJson("{\"trackId\":\"t\",\"score\":4.5,\"materialInfo\":{\"title\":\"x\",\"imageInfoList\":[{\"imageUrl\":\"u\",\"width\":2}]},\"permissionCollections\":[\"p\"]}", AdInfo.class);
        AdRequest request = TestSupport.request(7);
        request.rewardName = "coin";
        request.rewardAmount = 3;
        Intent intent = new Intent().putExtra("data", adInfo).putExtra("request", request);
        Parcel parcel = Parcel.obtain();
        // The whole intent goes through a Parcel and back, so AdInfo passes through its JSON
        // writeToParcel and CREATOR.
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent back = Intent.CREATOR.createFromParcel(parcel);
        // Without a class loader that knows the SDK's classes, the Parcelable extras could not be
        // read back.
        back.setExtrasClassLoader(getClass().getClassLoader());
        Gson gson = new Gson();
        // Compared by JSON form, since AdInfo defines no equals.
        assertEquals(gson.toJson(adInfo), gson.toJson((AdInfo) back.getParcelableExtra("data")));
        assertEquals(gson.toJson(request), gson.toJson((AdRequest) back.getParcelableExtra("request")));
    }

    @Test
    public void bannerLoadShowsTheFirstAd() throws Exception {
        adNative.loadBannerAd(TestSupport.request(1), bannerListener());
        // The show hit for ad b1 reaching the server marks the banner as shown.
        TestSupport.idleUntil(() -> server.getHits().contains("/track/show?id=b1"));
        assertEquals("[load]", events.toString());
    }

    @Test
    public void bannerViewsDetachBeforeRender() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Each view is attached and removed without render being called; the test passes if
        // neither step throws.
        for (View view : new View[]{new LandscapeBannerView(activity), new PortraitBannerView(activity)}) {
            content.addView(view);
            content.removeView(view);
        }
    }

    @Test
    public void emptyAnswerAndExpiredVideoGiveNoResult() throws Exception {
        adNative.loadBannerAd(TestSupport.request(2), bannerListener());
        // As the test's name says, one answer is empty and the other's video has expired; both
        // must end in onError(9999, "no result").
        adNative.loadInterstitialAd(TestSupport.request(3), new TapAdNative.InterstitialAdListener() {
            @Override
            public void onError(int code, String message) {
                events.add(code + " " + message);
            }

            @Override
            public void onInterstitialAdLoad(TapInterstitialAd interstitialAd) {
                events.add("load");
            }
        });
        // Both callbacks carry the same string, so their arrival order does not matter.
        TestSupport.idleUntil(() -> events.size() == 2);
        assertEquals("[9999 no result, 9999 no result]", events.toString());
    }

    @Test
    public void rewardLoadIsCachedAfterItsVideo() throws Exception {
        final File video = AdFetcher.getCachedVideoFile(server.getBaseUrl() + "/files/requests-video.mp4");
        // With the cache cleared, the load is reported while the file is still missing ("load
        // false") and the cached callback only after it exists ("cached true").
        video.delete();
        adNative.loadRewardVideoAd(TestSupport.request(4), new TapAdNative.RewardVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                events.add(message);
            }

            @Override
            public void onRewardVideoAdLoad(TapRewardVideoAd rewardVideoAd) {
                events.add("load " + video.exists());
            }

            @Override
            public void onRewardVideoCached(TapRewardVideoAd rewardVideoAd) {
                events.add("cached " + video.exists());
            }
        });
        TestSupport.idleUntil(() -> events.size() == 2);
        assertEquals("[load false, cached true]", events.toString());
    }

    @Test
    public void feedLoadHandsOverAtMostTheNumberAsked() throws Exception {
        // Asks for at most one ad, and exactly one must be handed over.
        adNative.loadFeedAd(TestSupport.request(6), 1, new TapAdNative.FeedAdListener() {
            @Override
            public void onError(int code, String message) {
                events.add(message);
            }

            @Override
            public void onFeedAdLoad(List<TapFeedAd> adList) {
                events.add("load " + adList.size());
            }
        });
        TestSupport.idleUntil(() -> events.size() == 1);
        assertEquals("[load 1]", events.toString());
    }

    @Test
    public void splashIsServedOnceFromTheCache() throws Exception {
        final AdRequester requester = new AdRequester(activity);
        final AdRequest request = TestSupport.request(5);
        TapAdNative.SplashAdListener listener = new TapAdNative.SplashAdListener() {
            @Override
            public void onError(int code, String message) {
                events.add(message);
            }

            @Override
            public void onSplashAdLoad(TapSplashAd splashAd) {
                // Records the cached track ids as they stand when the ad is handed over.
                events.add("load " + requester.getCachedTrackIds(request, config, AdType.SplashAd));
            }
        };
        adNative.loadSplashAd(request, listener);
        TestSupport.idleUntil(() -> requester.getCachedTrackIds(request, config, AdType.SplashAd).contains("s1"));
        // The first load finds nothing cached and fails with "no result", while the answer's ad s1
        // still lands in the cache.
        assertEquals("[no result]", events.toString());
        adNative.loadSplashAd(request, listener);
        TestSupport.idleUntil(() -> events.size() == 2);
        // The second load is served from the cache, which the served ad leaves empty.
        assertEquals("load []", events.get(1));
    }

    @Test
    public void applicationContextServesSplashAndShowsBanner() throws Exception {
        // Replaces the field that the splash test below uses, so the same checks run against an
        // application context.
        adNative = new TapAdNativeImpl(activity.getApplicationContext(), config);
        splashIsServedOnceFromTheCache();
        adNative.loadBannerAd(TestSupport.request(1), bannerListener());
        TestSupport.idleUntil(() -> events.size() == 3);
        // The two splash events come first, so the banner's result is the third.
        assertEquals("load", events.get(2));
    }
}
