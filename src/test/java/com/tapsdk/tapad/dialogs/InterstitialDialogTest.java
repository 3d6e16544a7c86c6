/*
 * Robolectric tests of the interstitial card. Each test serves dialogs.json from a fresh AdServer,
 * loads an interstitial for a space id through TapAdNativeImpl, shows it on a real Activity and
 * inspects the dialog of the fragment tagged "interstitial". The tests expect space ids 1 to 4 to
 * give the full-screen portrait, full-screen landscape, half-screen portrait and half-screen
 * landscape layouts. The events list records show, close and error callbacks in order, so each
 * assertion on it checks both that a callback fired and that no other one did.
 */
package com.tapsdk.tapad.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.tapsdk.tapad.R;
import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.TapAdNativeImpl;
import com.tapsdk.tapad.TapInterstitialAd;
import com.tapsdk.tapad.TestSupport;
import com.tapsdk.tapad.internal.ui.views.banner.BottomBannerView;
import com.tapsdk.tapad.internal.ui.views.banner.RightBannerView;
import com.tapsdk.tapad.internal.ui.views.interstitial.InterstitialLandscapeView;
import com.tapsdk.tapad.internal.ui.views.interstitial.InterstitialProtraitView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.AdServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InterstitialDialogTest {
    private AdServer server;
    private ActivityController<Activity> controller;
    private Activity activity;
    /**
     * Pixels per dp of the activity's display, used to turn the dp sizes the layouts are expected
     * to have into pixels; at density 2, for example, 70dp becomes 140px.
     */
    private float density;
    /**
     * Filled by the listener TestSupport.loadInterstitial attaches; JUnit makes a new test
     * instance for each test, so the list starts empty every time.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer("dialogs.json");
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        density = activity.getResources().getDisplayMetrics().density;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private TapInterstitialAd load(long spaceId) throws Exception {
        return TestSupport.loadInterstitial(new TapAdNativeImpl(activity, new TapAdConfig(server.getBaseUrl())), spaceId, events);
    }

    /**
     * Idling after show lets the fragment transaction commit and the dialog appear. The method
     * then checks that exactly one show callback fired. If no fragment was added under the tag
     * "interstitial", this fails with a NullPointerException.
     */
    private Dialog show(long spaceId) throws Exception {
        load(spaceId).show(activity);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("interstitial")).getDialog();
        assertTrue(dialog.isShowing());
        assertEquals(Arrays.asList("show"), events);
        return dialog;
    }

    /**
     * Clicks a view inside the dialog and expects the dialog gone with exactly one close after the
     * show, so a second close or an error callback also fails.
     */
    private void assertClosesOn(Dialog dialog, int viewId) {
        dialog.findViewById(viewId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("show", "close"), events);
    }

    /**
     * The qualifiers give a 411x891dp portrait screen so the layout gets real sizes. The cover
     * must end exactly where the bottom banner begins, and the skip button must be 70dp wide.
     */
    @Test
    @Config(qualifiers = "w411dp-h891dp-port")
    public void fullScreenPortraitShowsCoverAboveBottomBannerReportsExposureAndSkipCloses() throws Exception {
        Dialog dialog = show(1);
        View banner = dialog.findViewById(R.id.bottomBannerView);
        assertTrue(banner instanceof BottomBannerView);
        View cover = dialog.findViewById(R.id.verticalCoverImageView);
        assertTrue(cover.getHeight() > 0);
        assertEquals(banner.getTop(), cover.getBottom());
        // Exposure reaches the server on a background thread, so the test polls the server's hit
        // list rather than checking it at once.
        TestSupport.idleUntil(() -> server.getHits().contains("/export/1"));
        View skip = dialog.findViewById(R.id.interstitialSkipTextView);
        assertEquals(Math.round(70 * density), skip.getLayoutParams().width);
        assertClosesOn(dialog, R.id.interstitialSkipTextView);
    }

    @Test
    public void fullScreenLandscapeShowsRightBannerOverTheWholeScreen() throws Exception {
        Dialog dialog = show(2);
        assertEquals(RightBannerView.class, dialog.findViewById(R.id.rightBannerView).getClass());
        assertNotNull(dialog.findViewById(R.id.horizontalCoverImageView));
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, dialog.getWindow().getAttributes().width);
        TestSupport.idleUntil(() -> server.getHits().contains("/export/2"));
    }

    /**
     * Shared body of the half-screen tests. The window must be widthDp by heightDp, centred, and
     * must use the ActivityEnter0Exit0Animation style; for example, 300dp at density 1.5 gives
     * 450px. The back key must leave the dialog showing, so only the close button dismisses it.
     */
    private void assertHalfScreen(long spaceId, int viewId, Class<?> viewClass, int widthDp, int heightDp) throws Exception {
        Dialog dialog = show(spaceId);
        assertTrue(viewClass.isInstance(dialog.findViewById(viewId)));
        assertEquals("AD", ((TextView) dialog.findViewById(R.id.bottomSquareBannerAdLogoTextView)).getText().toString());
        WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
        assertEquals(Math.round(widthDp * density), attributes.width);
        assertEquals(Math.round(heightDp * density), attributes.height);
        assertEquals(Gravity.CENTER, attributes.gravity);
        assertEquals(R.style.ActivityEnter0Exit0Animation, attributes.windowAnimations);
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        assertClosesOn(dialog, R.id.interstitialCloseTextView);
    }

    @Test
    public void halfScreenPortraitShowsHeaderAndCloses() throws Exception {
        assertHalfScreen(3, R.id.interstitialProtraitView, InterstitialProtraitView.class, 300, 425);
    }

    @Test
    public void halfScreenLandscapeShowsHeaderAndCloses() throws Exception {
        assertHalfScreen(4, R.id.interstitialLandscapeView, InterstitialLandscapeView.class, 425, 300);
    }

    @Test
    public void recreatedHostClosesTheRestoredCard() throws Exception {
        show(1);
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(controller.get().getFragmentManager().findFragmentByTag("interstitial"));
    }

    @Test
    public void applicationContextLoadsTheCard() throws Exception {
        TestSupport.loadInterstitial(new TapAdNativeImpl(activity.getApplicationContext(), new TapAdConfig(server.getBaseUrl())), 3, events).show(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("show"), events);
    }

    @Test
    public void finishingActivityGetsOnErrorAndNoDialog() throws Exception {
        TapInterstitialAd ad = load(1);
        activity.finish();
        ad.show(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getFragmentManager().findFragmentByTag("interstitial"));
        assertEquals(Arrays.asList("error"), events);
    }
}
