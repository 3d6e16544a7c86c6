package com.tapsdk.tapad;

import android.os.Looper;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import stubs.AdServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stand-in ad service on a data file of src/test/resources, and waits for work that
 * runs on background threads while the main looper is idled.
 */
public final class TestSupport {

    private TestSupport() {
    }

    public static AdServer startServer(String dataFile) throws Exception {
        AdServer server = new AdServer(new File("src/test/resources/" + dataFile), new File("src/test/resources/files"));
        server.start(0);
        return server;
    }

    public static AdRequest request(long spaceId) {
        AdRequest request = new AdRequest();
        request.spaceId = spaceId;
        return request;
    }

    /**
     * Loads the interstitial of spaceId and records its show, close and error in events.
     */
    public static TapInterstitialAd loadInterstitial(TapAdNative adNative, long spaceId, final List<String> events) throws Exception {
        final AtomicReference<TapInterstitialAd> ad = new AtomicReference<>();
        adNative.loadInterstitialAd(request(spaceId), new TapAdNative.InterstitialAdListener() {
            public void onError(int code, String message) {
                fail(message);
            }

            public void onInterstitialAdLoad(TapInterstitialAd loaded) {
                ad.set(loaded);
            }
        });
        idleUntil(() -> ad.get() != null);
        ad.get().setInteractionListener(new TapInterstitialAd.InterstitialAdInteractionListener() {
            public void onAdShow() {
                events.add("show");
            }

            public void onAdClose() {
                events.add("close");
            }

            public void onAdError() {
                events.add("error");
            }
        });
        return ad.get();
    }

    /**
     * Idles the main looper until condition holds, failing after ten seconds.
     */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) fail("timed out waiting");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
