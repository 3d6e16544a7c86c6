/*
 * Tests of AdTracker sending tracking hits to an AdServer started on requests.json, checked by
 * polling the paths the server recorded.
 */
package com.tapsdk.tapad.internal.tracker;

import com.tapsdk.tapad.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import stubs.AdServer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AdTrackerTest {
    private AdServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer("requests.json");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void firstHitAfterStartUpArrivesWithItsParams() throws Exception {
        // as at start-up: a new thread whose looper is not prepared yet
        AdTracker.thread = new TrackerThread("test");
        AdTracker.thread.start();
        // Parameters are appended after the URL's existing query in insertion order and
        // form-encoded, so "a b" becomes a+b and "1&2" becomes 1%262.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("btn", "a b");
        params.put("x", "1&2");
        AdTracker.getInstance().track(server.getBaseUrl() + "/track/click?id=7", params);
        TestSupport.idleUntil(() -> server.getHits().contains("/track/click?id=7&btn=a+b&x=1%262"));
    }

    @Test
    public void refusedHitIsSentTwiceThenDropped() throws Exception {
        AdTracker.getInstance().track(server.getBaseUrl() + "/files/none");
        TestSupport.idleUntil(() -> Collections.frequency(server.getHits(), "/files/none") == 2);
        AdTracker.getInstance().track(server.getBaseUrl() + "/track/after");
        TestSupport.idleUntil(() -> server.getHits().contains("/track/after"));
        Thread.sleep(100);
        assertEquals(2, Collections.frequency(server.getHits(), "/files/none"));
    }
}
