package com.tapsdk.tapad.internal.feed.views;

import android.content.Context;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

/**
 * Plays a feed ad's video from its URL. Whoever tracks the ad's visibility decides when it plays.
 */
public class FeedAdVideoView extends FrameLayout {
    private final VideoView videoView;
    /**
     * Set while the player is let go because the app paused; the next start opens it again at
     * suspendedPosition.
     */
    private boolean suspended = false;
    private int suspendedPosition;

    public FeedAdVideoView(Context context) {
        super(context);
        videoView = new VideoView(context);
        addView(videoView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setVideoUrl(String videoUrl) {
        videoView.setVideoURI(Uri.parse(videoUrl));
    }

    public void startPlayback() {
        if (suspended) {
            suspended = false;
            videoView.resume();
            videoView.seekTo(suspendedPosition);
        }
        videoView.start();
    }

    public void pausePlayback() {
        videoView.pause();
    }

    /**
     * Lets go of the player while the app is paused, keeping the position.
     */
    public void suspendPlayback() {
        if (suspended) return;
        suspended = true;
        suspendedPosition = videoView.getCurrentPosition();
        videoView.suspend();
    }

    public void releasePlayer() {
        videoView.stopPlayback();
    }
}
