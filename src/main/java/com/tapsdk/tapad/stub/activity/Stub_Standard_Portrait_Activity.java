package com.tapsdk.tapad.stub.activity;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.VideoView;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.R;
import com.tapsdk.tapad.data.AdFetcher;
import com.tapsdk.tapad.internal.AdCallbackRegistry;
import com.tapsdk.tapad.internal.AdType;
import com.tapsdk.tapad.internal.tracker.AdTracker;
import com.tapsdk.tapad.model.entities.AdInfo;

import java.io.File;

/**
 * Plays a video ad full screen and reports it to the callback registered under the intent's
 * "c_id". It plays reward videos; the other three stub activities extend it and differ only in
 * the orientation the manifest gives them, and an "adType" of InterstitialAd grants no reward.
 */
public class Stub_Standard_Portrait_Activity extends Activity {
    private AdInfo adInfo;
    private AdRequest request;
    private boolean rewarded;
    /**
     * Null when the intent carries no "c_id" or the ad was disposed: the video then plays silently.
     */
    private AdCallbackRegistry.Callback callback;
    private VideoView videoView;
    private boolean shown;
    /**
     * Set once the video has completed or failed, so that closing afterwards is not a skip.
     */
    private boolean ended;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tapad_activity_video);
        Intent intent = getIntent();
        adInfo = intent.getParcelableExtra("data");
        request = intent.getParcelableExtra("request");
        rewarded = !AdType.InterstitialAd.name().equals(intent.getStringExtra("adType"));
        if (intent.hasExtra("c_id")) {
            callback = AdCallbackRegistry.get(intent.getIntExtra("c_id", 0));
        }

        videoView = findViewById(R.id.tapad_videoView);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Also called when the surface comes back after the activity was hidden; the ad
                // is shown only once.
                videoView.start();
                if (shown) return;
                shown = true;
                AdTracker.getInstance().track(adInfo.exportUrl);
                if (callback != null) callback.onAdShow();
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                ended = true;
                if (callback == null) return;
                callback.onVideoComplete();
                if (rewarded) {
                    callback.onRewardVerify(true, request.rewardAmount, request.rewardName, 0, "");
                }
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                ended = true;
                if (callback != null) callback.onVideoError();
                return true;
            }
        });
        findViewById(R.id.tapad_videoCloseView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // AdFetcher has usually cached the video already; otherwise it streams from its URL.
        String videoUrl = adInfo.materialInfo.videoInfo.videoUrl;
        File file = AdFetcher.getCachedVideoFile(videoUrl);
        if (file.exists()) {
            videoView.setVideoPath(file.getPath());
        } else {
            videoView.setVideoURI(Uri.parse(videoUrl));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        videoView.stopPlayback();
        if (callback == null) return;
        if (!ended) callback.onSkippedVideo();
        callback.onAdClose();
    }
}
