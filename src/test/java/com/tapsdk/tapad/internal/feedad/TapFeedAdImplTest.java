/*
 * Robolectric tests of feed ads placed in two stacked 200px containers inside a 400px-high column.
 * setUp loads the feed for space 1 from feed.json and registers ad i with container i, recording
 * callbacks as "show adN" and "click adN". Tests shift the second container with translationY and
 * run layout passes to drive visibility tracking. They also read each container's video state
 * through ShadowVideoView and count server hits; the data maps ad0 and ad1 to ad=1 and ad=2 in the
 * /show and /click paths.
 */
package com.tapsdk.tapad.internal.feedad;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.VideoView;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.R;
import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.TapAdNativeImpl;
import com.tapsdk.tapad.TapFeedAd;
import com.tapsdk.tapad.TestSupport;
import com.tapsdk.tapad.internal.feed.views.FeedAdVideoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubs.AdServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowVideoView.PAUSE;
import static org.robolectric.shadows.ShadowVideoView.RESUME;
import static org.robolectric.shadows.ShadowVideoView.START;
import static org.robolectric.shadows.ShadowVideoView.STOP;
import static org.robolectric.shadows.ShadowVideoView.SUSPEND;

@RunWith(RobolectricTestRunner.class)
public class TapFeedAdImplTest {
    private AdServer server;
    private Activity activity;
    private TapAdNativeImpl tapAdNative;
    /**
     * Two slots, each MATCH_PARENT wide and 200px high; slot i holds ads.get(i), so at least two
     * ads must load.
     */
    private final FrameLayout[] containers = new FrameLayout[2];
    private final List<String> events = new ArrayList<>();
    private List<TapFeedAd> ads;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer("feed.json");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < 2; i++) {
            containers[i] = new FrameLayout(activity);
            root.addView(containers[i], new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 200));
        }
        activity.setContentView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 400));
        tapAdNative = new TapAdNativeImpl(activity, new TapAdConfig(server.getBaseUrl()));
        AdRequest request = TestSupport.request(1);
        // onError is empty, so a failed load surfaces as the idleUntil timeout.
        tapAdNative.loadFeedAd(request, new TapAdNative.FeedAdListener() {
            public void onError(int code, String message) {
            }

            public void onFeedAdLoad(List<TapFeedAd> adList) {
                ads = adList;
            }
        });
        TestSupport.idleUntil(() -> ads != null);
        for (int i = 0; i < 2; i++) {
            final String name = "ad" + i;
            ads.get(i).registerViewForInteraction(containers[i], new TapFeedAd.AdInteractionListener() {
                public void onAdShow(TapFeedAd ad) {
                    events.add("show " + name);
                }

                public void onAdClick(TapFeedAd ad) {
                    events.add("click " + name);
                }
            });
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Forces one layout pass and drains the main looper, giving the feed's visibility and playback
     * handling a chance to react to what the test changed.
     */
    private void pass() {
        containers[0].requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads each container's video state from the VideoView that is the first child of its
     * FeedAdVideoView; previous selects the state before the current one. The pair is sorted, so
     * assertions check which states occur regardless of which ad holds which.
     */
    private List<Integer> videoStates(boolean previous) {
        List<Integer> states = new ArrayList<>();
        for (FrameLayout container : containers) {
            FeedAdVideoView videoView = container.findViewById(R.id.tapad_feedAdVideoContainerView);
            ShadowVideoView shadow = shadowOf((VideoView) videoView.getChildAt(0));
            states.add(previous ? shadow.getPrevVideoState() : shadow.getCurrentVideoState());
        }
        Collections.sort(states);
        return states;
    }

    /**
     * Counts exact path matches, so the same path with other query parameters is not counted.
     */
    private long hits(String path) {
        return server.getHits().stream().filter(path::equals).count();
    }

    @Test
    public void reportsExposureEachTimeAnAdIsHalfInView() throws Exception {
        containers[1].setTranslationY(120);
        pass();
        assertEquals(Arrays.asList("show ad0"), events);
        containers[1].setTranslationY(80);
        pass();
        pass();
        assertEquals(Arrays.asList("show ad0", "show ad1"), events);
        containers[1].setTranslationY(120);
        pass();
        containers[1].setTranslationY(0);
        pass();
        assertEquals(Arrays.asList("show ad0", "show ad1", "show ad1"), events);
        TestSupport.idleUntil(() -> hits("/show?ad=2") == 2 && hits("/show?ad=1") == 1);
    }

    @Test
    public void playsTheTopVisibleVideoOnlyAndPausesAllOnPause() {
        pass();
        assertEquals(Arrays.asList(START, PAUSE), videoStates(false));
        tapAdNative.pause();
        pass();
        assertEquals(Arrays.asList(SUSPEND, SUSPEND), videoStates(false));
        tapAdNative.resume();
        pass();
        assertEquals(Arrays.asList(START, PAUSE), videoStates(false));
        assertEquals(Arrays.asList(SUSPEND, RESUME), videoStates(true));
        tapAdNative.dispose();
        assertEquals(Arrays.asList(STOP, STOP), videoStates(false));
    }

    @Test
    public void buttonShowsOneFloatingAdAtATime() {
        View button = containers[0].findViewById(R.id.feedAdInteractionTextView);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment first = (DialogFragment) activity.getFragmentManager().findFragmentByTag("FloatingDialogFragment");
        assertTrue(first.getDialog().isShowing());
        containers[1].findViewById(R.id.feedAdInteractionTextView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, activity.getFragmentManager().getFragments().size());
        first.getView().findViewById(R.id.portraitCloseBannerImageView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(first, activity.getFragmentManager().findFragmentByTag("FloatingDialogFragment"));
        assertEquals(1, activity.getFragmentManager().getFragments().size());
    }

    @Test
    public void containerTapReportsTheClick() throws Exception {
        containers[1].performClick();
        assertEquals(Arrays.asList("click ad1"), events);
        TestSupport.idleUntil(() -> hits("/click?ad=2") == 1);
    }
}
