/*
 * Robolectric tests of splash ads served from splash.json. show requests a 600 by 600 ad and uses
 * a separate AdRequester to poll for cached track ids before loading a second time. It then shows
 * the ad and returns the view it added to the content view. The tests check the portrait and
 * landscape views, the countdown driven by the main looper's clock, the skip, click and time-over
 * callbacks, and the hits sent to the server.
 */
package com.tapsdk.tapad.internal.ui.views.splash;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.R;
import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.TapAdNativeImpl;
import com.tapsdk.tapad.TapSplashAd;
import com.tapsdk.tapad.TestSupport;
import com.tapsdk.tapad.data.AdRequester;
import com.tapsdk.tapad.internal.AdType;
import com.tapsdk.tapad.internal.ui.views.FixedAspectRatioFrameLayout;
import com.tapsdk.tapad.internal.ui.views.PortraitSplashFixedAspectRatioFrameLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.AdServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashViewTest {
    private AdServer server;
    private Activity activity;
    private TapAdNativeImpl adNative;
    /**
     * Callbacks in order; tests compare the whole list, so an extra or missing callback fails.
     */
    private final List<String> calls = new ArrayList<>();
    private final TapSplashAd.AdInteractionListener recorder = new TapSplashAd.AdInteractionListener() {
        public void onAdShow() { calls.add("show"); }
        public void onAdClick() { calls.add("click"); }
        public void onAdSkip() { calls.add("skip"); }
        public void onAdTimeOver() { calls.add("timeOver"); }
    };

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer("splash.json");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        adNative = new TapAdNativeImpl(activity, new TapAdConfig(server.getBaseUrl()));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Loads twice: the first call finds the cache empty and refills it, the second is served. */
    private View show(long spaceId, TapSplashAd.AdInteractionListener listener) throws Exception {
        // A 600 by 600 request is what makes the portrait image frame square in the portrait test.
        final AdRequest request = TestSupport.request(spaceId);
        request.expressViewAcceptedWidth = 600;
        request.expressViewAcceptedHeight = 600;
        final List<Object> results = new ArrayList<>();
        TapAdNative.SplashAdListener l = new TapAdNative.SplashAdListener() {
            public void onError(int code, String message) { results.add(message); }
            public void onSplashAdLoad(TapSplashAd ad) { results.add(ad); }
        };
        adNative.loadSplashAd(request, l);
        TestSupport.idleUntil(() -> results.size() == 1);
        // The first load must fail with exactly this message, as nothing is cached yet.
        assertEquals("no result", results.get(0));
        final AdRequester requester = new AdRequester(activity);
        // Waiting on the cache keeps the second load from running before the refill has landed.
        TestSupport.idleUntil(() -> !requester.getCachedTrackIds(request, null, AdType.SplashAd).isEmpty());
        adNative.loadSplashAd(request, l);
        TestSupport.idleUntil(() -> results.size() == 2);
        TapSplashAd ad = (TapSplashAd) results.get(1);
        ad.setSplashInteractionListener(listener);
        ad.show(activity);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The splash view must be the last child added to the content view and the same view
        // getSplashView returns.
        View view = content.getChildAt(content.getChildCount() - 1);
        assertEquals(ad.getSplashView(activity), view);
        return view;
    }

    /**
     * Advances the main looper's clock and runs whatever falls due, so countdown steps run without
     * real waiting.
     */
    private void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void portraitShowsImageAndKeepsRequestRatio() throws Exception {
        View view = show(1, recorder);
        assertTrue(view instanceof PortraitSplashView);
        final ImageView image = view.findViewById(R.id.splashImageView);
        TestSupport.idleUntil(() -> image.getDrawable() != null && server.getHits().contains("/show"));
        assertEquals(Arrays.asList("show"), calls);
        View frame = view.findViewById(R.id.splashImageFrameLayout);
        assertTrue(frame.getWidth() > 0);
        assertEquals(frame.getWidth(), frame.getHeight());
    }

    @Test
    public void ratioFramesMadeInCodeFitTheirParent() {
        int width = View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY);
        int height = View.MeasureSpec.makeMeasureSpec(1500, View.MeasureSpec.EXACTLY);
        FixedAspectRatioFrameLayout fixed = new FixedAspectRatioFrameLayout(activity);
        fixed.measure(width, height);
        assertEquals(810, fixed.getMeasuredHeight());
        PortraitSplashFixedAspectRatioFrameLayout splash = new PortraitSplashFixedAspectRatioFrameLayout(activity);
        splash.measure(width, height);
        splash.resetExpectedSize(9, 16);
        splash.measure(width, height);
        assertEquals(1500, splash.getMeasuredHeight());
    }

    @Test
    public void tapTracksClickAndFollowsInteraction() throws Exception {
        View view = show(1, recorder);
        view.findViewById(R.id.splashImageView).performClick();
        TestSupport.idleUntil(() -> server.getHits().contains("/click"));
        assertEquals(Arrays.asList("show", "click"), calls);
        assertEquals(server.getBaseUrl() + "/landing", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void countdownEndsWithTimeOver() throws Exception {
        TextView skip = show(1, recorder).findViewById(R.id.splashSkipTextView);
        assertEquals("Skip 5", skip.getText().toString());
        idleFor(3500);
        assertEquals("Skip 2", skip.getText().toString());
        assertEquals(Arrays.asList("show"), calls);
        idleFor(2000);
        assertEquals(Arrays.asList("show", "timeOver"), calls);
    }

    @Test
    public void skipStopsCountdown() throws Exception {
        View view = show(1, recorder);
        view.findViewById(R.id.splashSkipTextView).performClick();
        idleFor(10000);
        assertEquals(Arrays.asList("show", "skip"), calls);
    }

    @Test
    public void landscapeWorksWithoutListener() throws Exception {
        View view = show(2, null);
        assertTrue(view instanceof LandscapeSplashView);
        view.findViewById(R.id.splashImageView).performClick();
        idleFor(6000);
        view.findViewById(R.id.splashSkipTextView).performClick();
        TestSupport.idleUntil(() -> server.getHits().containsAll(Arrays.asList("/show2", "/click2")));
    }
}
