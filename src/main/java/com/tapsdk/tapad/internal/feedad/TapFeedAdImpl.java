/*
 * Binds one loaded ad to a host ViewGroup. registerViewForInteraction clears the container,
 * inflates the ad layout into it, picks a video when the ad has one and otherwise the first image,
 * labels the button and wires two taps. A tap on the button asks feedAdCallback to show the
 * floating ad, which is placed with getButtonRect; a tap elsewhere on the container opens the view
 * interaction and reports the click. The video view map and the visibility tracker come in through
 * the constructor, and this class adds the container to both.
 */
package com.tapsdk.tapad.internal.feedad;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.tapsdk.tapad.R;
import com.tapsdk.tapad.TapFeedAd;
import com.tapsdk.tapad.internal.feed.views.FeedAdVideoView;
import com.tapsdk.tapad.internal.feedad.report.AdReporter;
import com.tapsdk.tapad.internal.interaction.InteractionHandler;
import com.tapsdk.tapad.internal.utils.ActivityUtils;
import com.tapsdk.tapad.internal.utils.PackageUtils;
import com.tapsdk.tapad.internal.visibility.ViewVisibilityTracker;
import com.tapsdk.tapad.model.entities.AdInfo;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * One feed ad. The host hands it a container, which it fills with the ad's media, title and button
 * and registers for visibility tracking; what happens when the ad shows is up to the tracker's
 * listener.
 */
public class TapFeedAdImpl implements TapFeedAd {
    private final AdInfo adInfo;
    /**
     * Read only when the container is tapped. When it yields no Activity the interaction is
     * skipped, but the click is still reported.
     */
    private final WeakReference<Context> contextRef;
    /**
     * Null when the ad was loaded without an Activity; the ad is then shown but not tracked.
     */
    private final ViewVisibilityTracker<TapFeedAd> visibilityTracker;
    /**
     * Written here only for video ads; an entry is replaced when the same container is registered
     * again.
     */
    private final Map<ViewGroup, FeedAdVideoView> videoViewsByContainer;
    private final AdReporter adReporter;
    private final FeedAdCallback feedAdCallback;
    private AdInteractionListener interactionListener;
    private ViewGroup container;
    /**
     * Null until registerViewForInteraction has run, and getButtonRect needs it.
     */
    private View buttonView;

    public TapFeedAdImpl(AdInfo adInfo, WeakReference<Context> contextRef, ViewVisibilityTracker<TapFeedAd> visibilityTracker,
                         Map<ViewGroup, FeedAdVideoView> videoViewsByContainer, AdReporter adReporter, FeedAdCallback feedAdCallback) {
        this.adInfo = adInfo;
        this.contextRef = contextRef;
        this.visibilityTracker = visibilityTracker;
        this.videoViewsByContainer = videoViewsByContainer;
        this.adReporter = adReporter;
        this.feedAdCallback = feedAdCallback;
    }

    @Override
    public void registerViewForInteraction(ViewGroup container, AdInteractionListener listener) {
        this.interactionListener = listener;
        Context context = container.getContext();
        // The ad shows in one container at a time; the one it leaves is no longer tracked for it.
        if (visibilityTracker != null && this.container != null && this.container != container) {
            visibilityTracker.removeView(this.container);
        }
        this.container = container;

        // Clears whatever the container held, including this ad's earlier views, before a fresh
        // copy is inflated.
        container.removeAllViews();
        // With attachToRoot true, inflate returns the container itself, so the lookups below
        // search the layout just added to it.
        View view = LayoutInflater.from(context).inflate(R.layout.tapad_view_feed_ad, container, true);
        FrameLayout mediaFrameLayout = view.findViewById(R.id.feedAdMediaFrameLayout);
        // A video takes precedence over images, and only the first image is used. An ad with
        // neither leaves the media frame empty.
        if (adInfo.materialInfo.videoInfo != null) {
            FeedAdVideoView videoView = new FeedAdVideoView(context);
            videoView.setId(R.id.tapad_feedAdVideoContainerView);
            videoView.setVideoUrl(adInfo.materialInfo.videoInfo.videoUrl);
            mediaFrameLayout.addView(videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            videoViewsByContainer.put(container, videoView);
        } else if (adInfo.materialInfo.imageInfoList != null && adInfo.materialInfo.imageInfoList.size() > 0) {
            ImageView imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            mediaFrameLayout.addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Loaded with the application context, so the request is not tied to the Activity's
            // lifecycle.
            Glide.with(context.getApplicationContext()).load(adInfo.materialInfo.imageInfoList.get(0).imageUrl).into(imageView);
        }

        TextView titleTextView = view.findViewById(R.id.feedAdTitleTextView);
        titleTextView.setText(adInfo.materialInfo.title);

        TextView interactionTextView = view.findViewById(R.id.feedAdInteractionTextView);
        // Labelled as the banners label theirs.
        if (adInfo.btnInteractionInfo.interactionType == 1) {
            interactionTextView.setText(PackageUtils.isAppInstalled(context, adInfo.materialInfo.packageName)
                    ? R.string.tapad_banner_open : R.string.tapad_banner_download);
        } else if (adInfo.btnName != null && adInfo.btnName.length() > 0) {
            interactionTextView.setText(adInfo.btnName);
        } else {
            interactionTextView.setText(R.string.tapad_banner_open);
        }
        buttonView = interactionTextView;
        // The button has its own click listener, so it consumes taps and they never reach the
        // container's listener.
        interactionTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                feedAdCallback.onShowFloatingAd(TapFeedAdImpl.this);
            }
        });

        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The view interaction opens first, then the click is reported and the host's
                // listener is told.
                Activity activity = ActivityUtils.getActivity(contextRef.get());
                if (activity != null) {
                    InteractionHandler.handleInteraction(activity, adInfo.viewInteractionInfo);
                }
                adReporter.reportClick(adInfo);
                if (interactionListener != null) interactionListener.onAdClick(TapFeedAdImpl.this);
            }
        });

        if (visibilityTracker != null) visibilityTracker.addView(container, this, null);
    }

    public AdInfo getAdInfo() {
        return adInfo;
    }

    public AdInteractionListener getInteractionListener() {
        return interactionListener;
    }

    /**
     * The button's bounds on screen, where the floating ad shows.
     */
    public Rect getButtonRect() {
        int[] location = new int[2];
        buttonView.getLocationOnScreen(location);
        // For example, a 200x60 button at screen point (40, 900) gives Rect(40, 900, 240, 960).
        return new Rect(location[0], location[1], location[0] + buttonView.getWidth(), location[1] + buttonView.getHeight());
    }

    public interface FeedAdCallback {
        void onShowFloatingAd(TapFeedAd feedAd);
    }
}
