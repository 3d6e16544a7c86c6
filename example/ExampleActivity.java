/*
 * Forwards onPause, onResume and onDestroy to the ad client, so the client lives only as long as
 * this activity. Each onCreate makes a new client. The banner is shown only after it loads, and
 * onError just logs the code and message. Every interaction callback reads the shared title field
 * at the moment it fires.
 */
package example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.R;
import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.TapAdNativeImpl;
import com.tapsdk.tapad.TapBannerAd;

/**
 * A host app's part: loads a banner from the ad server named by the "baseUrl" extra, shows it at
 * the bottom and logs each callback with the ad's title.
 */
public class ExampleActivity extends Activity {
    static final String TAG = "Example";
    private TapAdNative adNative;
    /**
     * Starts empty rather than null, so a callback that fires before the title is read logs a
     * blank instead of "null".
     */
    private String title = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Whatever the launching intent carries as "baseUrl" becomes the config's base URL, with
        // no default here.
        adNative = new TapAdNativeImpl(this, new TapAdConfig(getIntent().getStringExtra("baseUrl")));
        AdRequest request = new AdRequest();
        // The space id travels inside the request.
        request.spaceId = 1001;
        adNative.loadBannerAd(request, new TapAdNative.BannerAdListener() {
            @Override
            public void onBannerAdLoad(TapBannerAd bannerAd) {
                bannerAd.setBannerInteractionListener(new TapBannerAd.BannerInteractionListener() {
                    @Override
                    public void onAdClick() {
                        Log.i(TAG, "onAdClick " + title);
                    }

                    @Override
                    public void onDownloadClick() {
                        Log.i(TAG, "onDownloadClick " + title);
                    }

                    @Override
                    public void onAdClose() {
                        Log.i(TAG, "onAdClose " + title);
                    }
                });
                // Gravity.BOTTOM is nonzero, so TapBannerAd pins the banner to the bottom, with
                // offset 0 placing it flush against that edge.
                bannerAd.show(ExampleActivity.this, Gravity.BOTTOM, 0);
                // The title is read only after show, so the lookup runs against the activity once
                // the banner has been put on screen. Callbacks that run before this line log an
                // empty title.
                title = ((TextView) findViewById(R.id.portraitTitleTextView)).getText().toString();
                Log.i(TAG, "onBannerAdLoad " + title);
            }

            @Override
            public void onError(int code, String message) {
                Log.i(TAG, "onError " + code + " " + message);
            }
        });
    }

    @Override
    protected void onPause() {
        // The client pauses before the activity's own pause and resumes after its resume, so the
        // two calls mirror each other around the activity's handling.
        adNative.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        adNative.resume();
    }

    @Override
    protected void onDestroy() {
        // The client is released before the activity is torn down.
        adNative.dispose();
        super.onDestroy();
    }
}
