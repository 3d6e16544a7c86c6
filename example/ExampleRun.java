package example;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

import stubs.AdServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs ExampleActivity under Robolectric against the stand-in ad service serving example/ads.json,
 * and prints the example's callbacks and the hits the stand-in receives.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        AdServer server = new AdServer(new File("example/ads.json"), new File("example/files"));
        server.start(0);
        Intent intent = new Intent().putExtra("baseUrl", server.getBaseUrl());
        Robolectric.buildActivity(ExampleActivity.class, intent).setup();
        for (int i = 0; i < 300 && !server.getHits().toString().contains("/track/"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        Thread.sleep(200);
        server.stop();
    }
}
