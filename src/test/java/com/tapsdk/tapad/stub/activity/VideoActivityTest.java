/*
 * Robolectric tests that drive reward and interstitial video ads from load to close against a
 * local stub ad server. Each test builds a TapAdNativeImpl on a bare host activity and shows an ad
 * through it. It then picks up the player activity that the show call started and fires the
 * shadowed VideoView's prepared, completion or error callbacks by hand. Finally it clicks the
 * close view and compares the ordered event strings the ad listeners recorded.
 */
package com.tapsdk.tapad.stub.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.widget.VideoView;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.R;
import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.TapAdNativeImpl;
import com.tapsdk.tapad.TapInterstitialAd;
import com.tapsdk.tapad.TapRewardVideoAd;
import com.tapsdk.tapad.TestSupport;
import com.tapsdk.tapad.data.AdFetcher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.AdServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {
    /**
     * Filled by the listener in loadReward and by the one TestSupport.loadInterstitial attaches;
     * tests assert its exact order.
     */
    private final List<String> events = new ArrayList<>();
    private AdServer server;
    private Activity host;
    private TapAdNativeImpl adNative;
    /**
     * Video URL the ads in video.json are expected to use; AdFetcher.getCachedVideoFile maps it to
     * the local file the player should open.
     */
    private String videoUrl;
    private ActivityController<? extends Activity> player;
    private ShadowVideoView video;
    /**
     * Ad from onRewardVideoAdLoad, kept apart from the cached-callback ad that loadReward returns.
     */
    private TapRewardVideoAd loadedAd;

    @Before
    public void setUp() throws Exception {
        // A fresh server per test keeps getHits limited to that test's requests; tearDown stops
        // it.
        server = TestSupport.startServer("video.json");
        videoUrl = server.getBaseUrl() + "/files/video-ad.mp4";
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // Points the SDK at the stub server, so ad requests and the video download stay local.
        adNative = new TapAdNativeImpl(host, new TapAdConfig(server.getBaseUrl()));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Loads a reward ad for the given space with reward name "coin" and amount 5, waits for
     * caching, and attaches one recording listener to both delivered ads.
     */
    private TapRewardVideoAd loadReward(long spaceId) throws Exception {
        AdRequest request = TestSupport.request(spaceId);
        request.rewardName = "coin";
        request.rewardAmount = 5;
        // Slot 0 holds the cached ad and slot 1 the loaded ad; an array lets the anonymous
        // listener write them.
        final TapRewardVideoAd[] ad = new TapRewardVideoAd[2];
        adNative.loadRewardVideoAd(request, new TapAdNative.RewardVideoAdListener() {
            public void onError(int code, String message) {
            }

            public void onRewardVideoAdLoad(TapRewardVideoAd rewardVideoAd) {
                ad[1] = rewardVideoAd;
            }

            public void onRewardVideoCached(TapRewardVideoAd rewardVideoAd) {
                ad[0] = rewardVideoAd;
            }
        });
        // Only the cached callback is waited for; ad[1] is read afterwards, so the load callback
        // must have arrived by then.
        TestSupport.idleUntil(() -> ad[0] != null);
        TapRewardVideoAd.RewardAdInteractionListener listener = new TapRewardVideoAd.RewardAdInteractionListener() {
            public void onAdShow() {
                events.add("show");
            }

            public void onAdClose() {
                events.add("close");
            }

            public void onVideoComplete() {
                events.add("complete");
            }

            public void onRewardVerify(boolean valid, int amount, String name, int code, String message) {
                // With the request above, a valid reward records "reward true 5 coin".
                events.add("reward " + valid + " " + amount + " " + name);
            }

            public void onSkippedVideo() {
                events.add("skip");
            }

            public void onVideoError() {
                events.add("error");
            }
        };
        ad[0].setRewardAdInteractionListener(listener);
        ad[1].setRewardAdInteractionListener(listener);
        loadedAd = ad[1];
        return ad[0];
    }

    private void showInterstitial() throws Exception {
        // Loads the interstitial for space 3 with the shared events list and shows it from the
        // host.
        TestSupport.loadInterstitial(adNative, 3, events).show(host);
    }

    @SuppressWarnings("unchecked")
    private void startPlayer(Class<?> expected) throws Exception {
        // Takes the next recorded start intent; each call consumes one, so the loop in the error
        // test sees a new intent on each pass.
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // Passing the intent to setup lets the player read its extras during create.
        player = Robolectric.buildActivity((Class<? extends Activity>) expected, intent).setup();
        video = shadowOf((VideoView) player.get().findViewById(R.id.tapad_videoView));
    }

    /**
     * The close click must finish the player; the remaining lifecycle steps then run so teardown
     * callbacks fire before events are checked.
     */
    private void close() {
        player.get().findViewById(R.id.tapad_videoCloseView).performClick();
        assertTrue(player.get().isFinishing());
        player.pause().stop().destroy();
    }

    @Test
    public void rewardVideoPlayedToEndIsShownRewardedAndClosed() throws Exception {
        loadReward(1).showRewardVideoAd(host);
        startPlayer(Stub_Standard_Portrait_Activity.class);
        // A cached ad plays from the local file path, not from the URL.
        assertEquals(AdFetcher.getCachedVideoFile(videoUrl).getPath(), video.getVideoPath());
        video.getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        // The show tracking hit must reach the server before completion is fired.
        TestSupport.idleUntil(() -> server.getHits().contains("/show-r"));
        video.getOnCompletionListener().onCompletion(null);
        close();
        assertEquals(Arrays.asList("show", "complete", "reward true 5 coin", "close"), events);
    }

    @Test
    public void closingBeforeTheEndIsASkip() throws Exception {
        // Closing with no completion gives skip in place of complete and the reward.
        loadReward(1).showRewardVideoAd(host);
        startPlayer(Stub_Standard_Portrait_Activity.class);
        video.getOnPreparedListener().onPrepared(null);
        close();
        assertEquals(Arrays.asList("show", "skip", "close"), events);
    }

    @Test
    public void playbackErrorIsAVideoErrorForLoadedAndCachedAds() throws Exception {
        TapRewardVideoAd cached = loadReward(1);
        // The loaded ad plays first, then the cached one; each show starts its own player.
        for (TapRewardVideoAd ad : Arrays.asList(loadedAd, cached)) {
            ad.showRewardVideoAd(host);
            startPlayer(Stub_Standard_Portrait_Activity.class);
            video.getOnPreparedListener().onPrepared(null);
            video.getOnErrorListener().onError(null, 1, 0);
            close();
        }
        assertEquals(Arrays.asList("show", "error", "close", "show", "error", "close"), events);
    }

    @Test
    public void disposedAdPlaysButHearsNothing() throws Exception {
        TapRewardVideoAd ad = loadReward(1);
        ad.showRewardVideoAd(host);
        // Disposing after show but before the player is built still lets playback start, yet no
        // listener events appear.
        ad.dispose();
        startPlayer(Stub_Standard_Portrait_Activity.class);
        video.getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        video.getOnCompletionListener().onCompletion(null);
        close();
        assertEquals(new ArrayList<String>(), events);
    }

    @Test
    public void orientationOneStartsTheLandscapeActivity() throws Exception {
        // Space 2's ad data selects the landscape player, checked through the manifest
        // orientation.
        loadReward(2).showRewardVideoAd(host);
        startPlayer(Stub_Standard_Landscape_Activity.class);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
                host.getPackageManager().getActivityInfo(player.get().getComponentName(), 0).screenOrientation);
    }

    @Test
    public void interstitialVideoIsShownAndClosed() throws Exception {
        showInterstitial();
        startPlayer(Stub_Interstitial_Portrait_Activity.class);
        video.getOnPreparedListener().onPrepared(null);
        TestSupport.idleUntil(() -> server.getHits().contains("/show-i"));
        video.getOnCompletionListener().onCompletion(null);
        close();
        // An interstitial records no complete or reward events.
        assertEquals(Arrays.asList("show", "close"), events);
    }

    @Test
    public void uncachedVideoStreamsAndItsFailureIsAnAdError() throws Exception {
        showInterstitial();
        // Deleting the cached file makes the player stream from the URL; the assertion also
        // requires that the file existed.
        assertTrue(AdFetcher.getCachedVideoFile(videoUrl).delete());
        startPlayer(Stub_Interstitial_Portrait_Activity.class);
        assertEquals(videoUrl, video.getVideoURIString());
        video.getOnErrorListener().onError(null, 1, 0);
        close();
        // onPrepared is never fired here, and the expected list has no show.
        assertEquals(Arrays.asList("error", "close"), events);
    }
}
