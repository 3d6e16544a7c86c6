/*
 * Loads and presents banner, feed, interstitial, reward video and splash ads. After a null-config
 * check, each load builds an RxJava chain that requests ads off the main thread, selects a result,
 * for some formats preloads images or fetches media, and delivers to the app's listener on the
 * main thread; all subscriptions share one CompositeDisposable that dispose() cancels. For feed
 * ads, a visibility tracker reports visible views, impressions are sent for newly visible ads, and
 * only the top-ranked visible video plays unless paused. Interstitials appear as dialogs built
 * here or in a stub activity wired through AdCallbackRegistry, and splash ads come from a cache
 * that is refilled after each attempt.
 */
package com.tapsdk.tapad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.tapsdk.tapad.data.AdFetcher;
import com.tapsdk.tapad.data.AdRequester;
import com.tapsdk.tapad.data.AdSettings;
import com.tapsdk.tapad.dialogs.core.TapDialogFragment;
import com.tapsdk.tapad.dialogs.factory.DialogFactory;
import com.tapsdk.tapad.internal.AdCallbackRegistry;
import com.tapsdk.tapad.internal.AdType;
import com.tapsdk.tapad.internal.tracker.AdTracker;
import com.tapsdk.tapad.internal.feed.views.FeedAdVideoView;
import com.tapsdk.tapad.internal.feedad.TapFeedAdImpl;
import com.tapsdk.tapad.internal.feedad.report.AdReporter;
import com.tapsdk.tapad.internal.overlay.dialog.FloatingAdDialogFragment;
import com.tapsdk.tapad.internal.remoteconfig.RemoteConfig;
import com.tapsdk.tapad.internal.ui.views.banner.BottomBannerView;
import com.tapsdk.tapad.internal.ui.views.banner.LandscapeBannerView;
import com.tapsdk.tapad.internal.ui.views.banner.PortraitBannerView;
import com.tapsdk.tapad.internal.ui.views.banner.RightBannerView;
import com.tapsdk.tapad.internal.ui.views.interstitial.InterstitialLandscapeView;
import com.tapsdk.tapad.internal.ui.views.interstitial.InterstitialProtraitView;
import com.tapsdk.tapad.internal.utils.ActivityUtils;
import com.tapsdk.tapad.internal.utils.TapADLogger;
import com.tapsdk.tapad.internal.visibility.ViewVisibilityTracker;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.ImageInfo;
import com.tapsdk.tapad.stub.activity.Stub_Interstitial_Landscape_Activity;
import com.tapsdk.tapad.stub.activity.Stub_Interstitial_Portrait_Activity;

import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

public class TapAdNativeImpl implements TapAdNative {
    private static final String TAG = "TapAdNativeImpl";
    /**
     * Fetches an ad's media after the ad is chosen; the interstitial and reward video chains call
     * it on an io thread before handing the ad over.
     */
    private final AdFetcher adFetcher = new AdFetcher();
    /**
     * Holds every load and preload subscription. Once dispose() has disposed it, RxJava disposes
     * any subscription added later right away, so loads started after dispose() never report back.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Checked by the load methods; when it is null, the listener gets error 9999 at once and no
     * request is made.
     */
    public final TapAdConfig config;
    private final AdRequester adRequester;
    /**
     * Stays null when the constructor's context does not resolve to an Activity; in that case no
     * visibility callbacks reach this class.
     */
    private ViewVisibilityTracker<TapFeedAd> visibilityMonitor;
    private final AdReporter adReporter;
    private final WeakHashMap<View, ViewVisibilityTracker.TrackingInfo<TapFeedAd>> feedAdByView = new WeakHashMap<>();
    /**
     * Snapshot of the previous invisible set, replaced on each unpaused callback like its visible
     * counterpart.
     */
    private final Set<ViewVisibilityTracker.TrackingInfo<?>> cachedInvisibleTrackingInfoSet = new HashSet<>();
    /**
     * Snapshot of the visible set from the previous unpaused visibility callback. trackVisibleAds
     * compares against it so that only newly visible ads are reported.
     */
    private final Set<ViewVisibilityTracker.TrackingInfo<?>> cachedVisibleTrackingInfoSet = new HashSet<>();
    /**
     * Scratch lists reused across visibility callbacks and cleared before each use, so they hold
     * only the current callback's views.
     */
    private final List<View> visibleVideoViews = new ArrayList<>();
    private final List<View> invisibleVideoViews = new ArrayList<>();
    private final List<ViewVisibilityTracker.TrackingInfo<?>> sortedTrackingInfos = new ArrayList<>();
    /**
     * Weak-keyed map shared with every TapFeedAdImpl. pause() and dispose() walk it to reach all
     * feed video players, and an entry disappears once its container is no longer strongly held.
     */
    private final Map<ViewGroup, FeedAdVideoView> videoViewsByContainer = new WeakHashMap<>();
    /**
     * Held weakly so this object does not keep the Activity alive; callers must allow for get()
     * returning null.
     */
    WeakReference<Context> contextRef;
    /**
     * Given to each feed ad. It shows at most one floating ad dialog at a time over the activity
     * behind contextRef, and it clears floatingDialog on dismissal so a later request can show
     * again.
     */
    TapFeedAdImpl.FeedAdCallback feedAdCallback = new TapFeedAdImpl.FeedAdCallback() {
        @Override
        public void onShowFloatingAd(TapFeedAd feedAd) {
            if (contextRef.get() == null) return;

            // Both guards drop the request silently when the context is gone or its activity is no
            // longer usable.
            Activity activity = ActivityUtils.getActivity(contextRef.get());

            if (ActivityUtils.isActivityInvalid(activity)) return;

            // A dialog that is still attached blocks a new one; the request is dropped, not
            // queued.
            if (floatingDialog != null && floatingDialog.isAdded()) return;

            TapFeedAdImpl tapFeedAd = (TapFeedAdImpl) feedAd;

            floatingDialog = FloatingAdDialogFragment.newInstance(tapFeedAd.getAdInfo());

            floatingDialog.setButtonRect(tapFeedAd.getButtonRect());

            floatingDialog.setDismissCallback(new FloatingAdDialogFragment.DismissCallback() {
                @Override
                public void onDismissed() {
                    floatingDialog = null;
                }
            });

            floatingDialog.show(activity.getFragmentManager(), "FloatingDialogFragment");
        }
    };
    /**
     * Volatile so that a write from pause() or resume() is seen by the next visibility callback.
     */
    private volatile boolean paused = false;
    private FloatingAdDialogFragment floatingDialog;
    /**
     * Content view of the latest graphic or half-screen interstitial; each show replaces it.
     */
    private View currentView;
    private InterstitialProtraitView interstitialPortraitView;
    private InterstitialLandscapeView interstitialLandscapeView;
    private RelativeLayout halfPortraitLayout;
    private RelativeLayout halfLandscapeLayout;

    /**
     * The Activity is resolved only here, so feed-ad visibility handling exists only if the given
     * context leads to an Activity at construction time.
     */
    public TapAdNativeImpl(Context context, TapAdConfig config) {
        this.contextRef = new WeakReference<>(context);
        this.adRequester = new AdRequester(context);
        this.config = config;
        adReporter = new AdReporter(context);
        Activity activity = ActivityUtils.getActivity(context);
        if (activity != null) {
            visibilityMonitor = new ViewVisibilityTracker<>(activity);
            visibilityMonitor.setVisibilityListener(new ViewVisibilityTracker.VisibilityListener() {

                @Override
                public void onVisibilityChanged(Set<ViewVisibilityTracker.TrackingInfo<?>> visibleTrackingInfoSet, Set<ViewVisibilityTracker.TrackingInfo<?>> invisibleTrackingInfoSet) {
                    // While paused, the whole callback is skipped: no impressions, no snapshot
                    // update and no play or pause changes. The first callback after resume()
                    // therefore compares against the snapshot taken before the pause.
                    if (paused) return;
                    if (visibleTrackingInfoSet != null && visibleTrackingInfoSet.size() > 0) {
                        // Runs before the snapshot below is replaced, because it compares the new
                        // visible set against the previous one.
                        TapAdNativeImpl.this.trackVisibleAds(visibleTrackingInfoSet);
                    }

                    cachedVisibleTrackingInfoSet.clear();
                    if (visibleTrackingInfoSet != null)
                        cachedVisibleTrackingInfoSet.addAll(visibleTrackingInfoSet);

                    cachedInvisibleTrackingInfoSet.clear();
                    if (invisibleTrackingInfoSet != null)
                        cachedInvisibleTrackingInfoSet.addAll(invisibleTrackingInfoSet);

                    visibleVideoViews.clear();
                    sortedTrackingInfos.clear();
                    if (visibleTrackingInfoSet != null) {
                        sortedTrackingInfos.addAll(visibleTrackingInfoSet);

                        // Order: entries without a position come first, then higher priority, then
                        // lower row, then lower column. Example: for A (priority 1) and B
                        // (priority 2), compare(A, B) returns 2 - 1 = 1, so B sorts ahead. With
                        // equal priorities, rows 2 and 4 put row 2 first.
                        Collections.sort(sortedTrackingInfos, new Comparator<ViewVisibilityTracker.TrackingInfo<?>>() {
                            @Override
                            public int compare(ViewVisibilityTracker.TrackingInfo<?> o1, ViewVisibilityTracker.TrackingInfo<?> o2) {
                                ViewVisibilityTracker.TrackingPosition position1 = o1.position;
                                ViewVisibilityTracker.TrackingPosition position2 = o2.position;
                                if (position1 == null) {
                                    return -1;
                                } else if (position2 == null) {
                                    return 1;
                                } else if (position1.priority != position2.priority) {
                                    return position2.priority - position1.priority;
                                } else if (position1.row != position2.row) {
                                    return position1.row - position2.row;
                                } else {
                                    return position1.column - position2.column;
                                }
                            }
                        });

                        for (ViewVisibilityTracker.TrackingInfo<?> trackingInfo : sortedTrackingInfos) {
                            // Only tracked views that contain the feed video container count. The
                            // list keeps the sort order, so index 0 is the top-ranked video.
                            FeedAdVideoView videoView = trackingInfo.view.findViewById(R.id.tapad_feedAdVideoContainerView);
                            if (videoView != null) {
                                visibleVideoViews.add(videoView);
                            }
                        }
                    }

                    // With no visible video, get(0) throws and the catch skips both starting and
                    // pausing. An exception from one view also skips the pauses after it.
                    try {
                        // the top-ranked visible video plays, the others pause
                        ((FeedAdVideoView) visibleVideoViews.get(0)).startPlayback();

                        for (int i = 1; i < visibleVideoViews.size(); i++) {
                            ((FeedAdVideoView) visibleVideoViews.get(i)).pausePlayback();
                        }
                    } catch (Throwable throwable) {

                    }

                    // Every video in a view that left the visible set is paused, whatever its
                    // rank.
                    invisibleVideoViews.clear();

                    if (invisibleTrackingInfoSet != null) {
                        for (ViewVisibilityTracker.TrackingInfo<?> trackingInfo : invisibleTrackingInfoSet) {
                            FeedAdVideoView videoView = trackingInfo.view.findViewById(R.id.tapad_feedAdVideoContainerView);
                            if (videoView != null) {
                                invisibleVideoViews.add(videoView);
                            }
                        }
                    }

                    try {
                        for (int i = 0; i < invisibleVideoViews.size(); i++) {
                            ((FeedAdVideoView) invisibleVideoViews.get(i)).pausePlayback();
                        }
                    } catch (Throwable throwable) {

                    }
                }
            });
        }
    }

    /**
     * urlExpires is compared in epoch seconds, and -1 means no expiry. Example: urlExpires 1500
     * with the clock at 2000 s returns false, while -1 always passes. Ads without material or
     * video info count as valid.
     */
    private boolean isVideoUrlValid(AdInfo adInfo) {
        if (adInfo != null && adInfo.materialInfo != null) {
            if (adInfo.materialInfo.videoInfo != null) {
                if (adInfo.materialInfo.videoInfo.urlExpires != -1 && adInfo.materialInfo.videoInfo.urlExpires < System.currentTimeMillis() / 1000) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean isRenderable(AdInfo adInfo) {
        return true;
    }

    private boolean hasMaterial(AdInfo adInfo) {
        return adInfo.materialInfo != null;
    }

    /**
     * Requires imageInfoList to be non-null whenever materialInfo is set, because size() is called
     * on it directly.
     */
    private boolean hasImages(AdInfo data) {
        return data.materialInfo != null && data.materialInfo.imageInfoList.size() != 0;
    }

    private TapFeedAd createFeedAd(AdInfo adInfo) {
        if (!hasMaterial(adInfo)) return null;
        return new TapFeedAdImpl(adInfo, contextRef, visibilityMonitor, videoViewsByContainer, adReporter, feedAdCallback);
    }

    /**
     * Ads lacking material are dropped, so the returned list can be shorter than the input, or
     * empty; an empty list still goes to onFeedAdLoad, not onError.
     */
    private List<TapFeedAd> buildFeedAds(List<AdInfo> adInfoList) {
        List<TapFeedAd> adList = new ArrayList<>();
        for (int i = 0; i < adInfoList.size(); i++) {
            // 处理返回结果
            AdInfo data = adInfoList.get(i);
            // 组装结果
            TapFeedAd ad = createFeedAd(data);
            if (ad != null) adList.add(ad);
        }
        return adList;
    }

    private boolean isLandscape(AdInfo adInfo, Activity activity) {
        return adInfo.orientation == 1;
    }

    /**
     * Releases every player still in the map; dispose() clears the map afterward.
     */
    private void releaseVideoViews() {
        for (Map.Entry<ViewGroup, FeedAdVideoView> entry : videoViewsByContainer.entrySet()) {
            FeedAdVideoView videoView = entry.getValue();
            if (videoView != null) videoView.releasePlayer();
        }
    }

    /**
     * Bounds are inclusive: 1000 and 5000 pass, 999 and 5001 fail. Values of -1 or 0 also fail,
     * which loadSplashAd relies on to fall through to its next timeout source.
     */
    private boolean isTimeoutValid(long milliSeconds) {
        return milliSeconds >= 1000 && milliSeconds <= 5000;
    }

    /**
     * The background comes from AdSettings and is skipped when empty. The cover uses the first
     * image or, when the list is empty, the video cover, so an ad without images must carry
     * videoInfo with a cover.
     */
    private void renderPortraitCard(Activity activity, View rootView, AdInfo adInfo) {
        ImageView backgroundImageView = rootView.findViewById(R.id.backgroundImageView);
        String url = AdSettings.getInstance().getBackgroundImageUrl();
        if (url != null && url.length() > 0)
            Glide.with(activity).load(url).into(backgroundImageView);

        ImageView coverImageView = rootView.findViewById(R.id.verticalCoverImageView);
        if (adInfo.materialInfo.imageInfoList.size() > 0) {
            Glide.with(activity).load(adInfo.materialInfo.imageInfoList.get(0).imageUrl).into(coverImageView);
        } else {
            Glide.with(activity).load(adInfo.materialInfo.videoInfo.cover.imageUrl).into(coverImageView);
        }

        BottomBannerView bottomBannerView = rootView.findViewById(R.id.bottomBannerView);
        bottomBannerView.render(activity, adInfo, null);
    }

    /**
     * Landscape twin of renderPortraitCard, using the horizontal cover view and a right-side
     * banner instead of a bottom one.
     */
    private void renderLandscapeCard(Activity activity, View rootView, AdInfo adInfo) {
        ImageView backgroundImageView = rootView.findViewById(R.id.backgroundImageView);
        String url = AdSettings.getInstance().getBackgroundImageUrl();
        if (url != null && url.length() > 0)
            Glide.with(activity).load(url).into(backgroundImageView);

        ImageView coverImageView = rootView.findViewById(R.id.horizontalCoverImageView);
        if (adInfo.materialInfo.imageInfoList.size() > 0) {
            Glide.with(activity).load(adInfo.materialInfo.imageInfoList.get(0).imageUrl).into(coverImageView);
        } else {
            Glide.with(activity).load(adInfo.materialInfo.videoInfo.cover.imageUrl).into(coverImageView);
        }

        RightBannerView rightBannerView = rootView.findViewById(R.id.rightBannerView);
        rightBannerView.render(activity, adInfo, null);
    }

    /**
     * Shows a graphic interstitial in a dialog fragment on the given activity: adSpaceStyle 0 gets
     * a window-filling card, and any other value gets the fixed-size half-screen dialog. The
     * listener is called without null checks, so it must be non-null.
     */
    final void showGraphicInterstitial(
            Activity activity,
            final AdInfo adInfo,
            AdRequest request,
            final TapInterstitialAd.InterstitialAdInteractionListener listener
    ) {
        final View header = LayoutInflater.from(activity.getApplicationContext()).inflate(R.layout.tapad_logo_header, null);
        TextView adTextView = header.findViewById(R.id.bottomSquareBannerAdLogoTextView);
        ImageView adImageView = header.findViewById(R.id.bottomSquareBannerAdLogoImageView);
        adImageView.setVisibility(adInfo.logoInfo.logoStatus == 1 ? View.VISIBLE : View.GONE);

        String defaultLogoTitle = activity.getApplicationContext().getResources().getString(R.string.tapad_str_ads);
        String logoTitle;
        // Ad-supplied titles of 1 to 4 characters are used as they are; null, empty or
        // 5-plus-character titles fall back to the packaged string. Example: a 2-character title
        // is kept, and a 9-character one is replaced.
        if (adInfo.logoInfo.logoTitle != null && adInfo.logoInfo.logoTitle.length() > 0 && adInfo.logoInfo.logoTitle.length() < 5) {
            logoTitle = adInfo.logoInfo.logoTitle;
        } else {
            logoTitle = defaultLogoTitle;
        }
        adTextView.setText(logoTitle);
        final View close = LayoutInflater.from(activity.getApplicationContext()).inflate(R.layout.tapad_skip, null);

        if (adInfo.adSpaceStyle == 0) {
            if (isLandscape(adInfo, activity)) {
                // Both orientations add the fullscreen and keep-screen-on flags to the host
                // activity's window before the dialog is built.
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                currentView = LayoutInflater.from(activity.getApplicationContext()).inflate(R.layout.tapad_activity_interstitial_graphic_landscape, null);
                renderLandscapeCard(activity, currentView, adInfo);
            } else {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                currentView = LayoutInflater.from(activity.getApplicationContext()).inflate(R.layout.tapad_activity_interstital_graphic_portrait, null);
                renderPortraitCard(activity, currentView, adInfo);
            }
            // The dialog spans the full width and height, with cancelable and
            // canceled-on-touch-outside both set false, and its skip view is placed through
            // setSkipView.
            DialogFactory.getInstance().create(activity, DialogFactory.TYPE_DIALOG_FRAGMENT)
                    .setContentView(currentView)
                    .setAdInfo(adInfo)
                    .setFragmentManager(activity.getFragmentManager(), "interstitial")
                    .setWidthPercent(1f)
                    .setHeightPercent(1f)
                    .setCornerRadius(0)
                    .setDimAmount(0.6f)
                    .setTheme(R.style.TapAd_Dialog)
                    .setAnimationStyle(R.style.ActivityEnter0Exit0Animation)
                    .setCancelable(false)
                    .setSkipView(close, 70, 28, 18, 18)
                    .setCanceledOnTouchOutside(false)
                    .setGravity(Gravity.CENTER)
                    .setOnShowListener(new TapDialogFragment.OnShowListener() {
                        @Override
                        public void onShow(TapDialogFragment dialog) {
                            // The impression URL is tracked before the app receives onAdShow.
                            AdTracker.getInstance().track(adInfo.exportUrl);
                            listener.onAdShow();
                        }
                    }).setOnCloseListener(new TapDialogFragment.OnCloseListener() {
                @Override
                public void onClose() {
                    listener.onAdClose();
                }
            }).setOnErrorListener(new TapDialogFragment.OnErrorListener() {
                @Override
                public void onError(String errorMessage) {
                    listener.onAdError();
                }
            }).build().show();
        } else {
            showHalfScreenInterstitial(activity, adInfo, listener);
        }
    }

    /**
     * Portrait uses a 300 by 425 dialog and landscape a 425 by 300 one, both with corner radius
     * 28, a logo header and a close button. The inner view renders the ad and also gets the
     * listener directly.
     */
    private void showHalfScreenInterstitial(Activity activity, final AdInfo adInfo, final TapInterstitialAd.InterstitialAdInteractionListener listener) {
        final View close = LayoutInflater.from(activity.getApplicationContext()).inflate(R.layout.close_button, null);
        final View header = LayoutInflater.from(activity.getApplicationContext()).inflate(R.layout.tapad_logo_header, null);
        TextView adTextView = header.findViewById(R.id.bottomSquareBannerAdLogoTextView);
        ImageView adImageView = header.findViewById(R.id.bottomSquareBannerAdLogoImageView);
        adImageView.setVisibility(adInfo.logoInfo.logoStatus == 1 ? View.VISIBLE : View.GONE);

        String defaultLogoTitle = activity.getApplicationContext().getResources().getString(R.string.tapad_str_ads);
        String logoTitle;
        // Same 1-to-4-character title rule as in showGraphicInterstitial.
        if (adInfo.logoInfo.logoTitle != null && adInfo.logoInfo.logoTitle.length() > 0 && adInfo.logoInfo.logoTitle.length() < 5) {
            logoTitle = adInfo.logoInfo.logoTitle;
        } else {
            logoTitle = defaultLogoTitle;
        }
        adTextView.setText(logoTitle);
        if (!isLandscape(adInfo, activity)) {
            currentView = LayoutInflater.from(activity.getApplicationContext()).inflate(R.layout.tapad_view_interstitial_half_portrait, null);
            halfPortraitLayout = currentView.findViewById(R.id.interstitial_half_portait);
            interstitialPortraitView = halfPortraitLayout.findViewById(R.id.interstitialProtraitView);
            interstitialPortraitView.render(activity, adInfo, null, listener);
            DialogFactory.getInstance().create(activity, DialogFactory.TYPE_DIALOG_FRAGMENT)
                    .setContentView(currentView)
                    .setAdInfo(adInfo)
                    .setFragmentManager(activity.getFragmentManager(), "interstitial")
                    .setHeight(425)
                    .setWidth(300)
                    .setCornerRadius(28)
                    .setDimAmount(0.6f)
                    .setHeaderView(header)
                    .setTheme(R.style.TapAd_Dialog)
                    .setAnimationStyle(R.style.ActivityEnter0Exit0Animation)
                    .setCancelable(false)
                    .setCloseView(close)
                    .setCanceledOnTouchOutside(false)
                    .setGravity(Gravity.CENTER)
                    .setOnShowListener(new TapDialogFragment.OnShowListener() {
                        @Override
                        public void onShow(TapDialogFragment dialog) {
                            listener.onAdShow();
                        }
                    }).setOnCloseListener(new TapDialogFragment.OnCloseListener() {
                @Override
                public void onClose() {
                    listener.onAdClose();
                }
            }).setOnErrorListener(new TapDialogFragment.OnErrorListener() {
                @Override
                public void onError(String errorMessage) {
                    listener.onAdError();
                }
            }).build().show();
        } else {
            currentView = LayoutInflater.from(activity.getApplicationContext()).inflate(R.layout.tapad_view_interstitial_half_landscape, null);
            halfLandscapeLayout = currentView.findViewById(R.id.interstitial_half_landscape);
            interstitialLandscapeView = halfLandscapeLayout.findViewById(R.id.interstitialLandscapeView);
            interstitialLandscapeView.render(activity, adInfo, null, listener);
            DialogFactory.getInstance().create(activity, DialogFactory.TYPE_DIALOG_FRAGMENT)
                    .setContentView(currentView)
                    .setAdInfo(adInfo)
                    .setFragmentManager(activity.getFragmentManager(), "interstitial")
                    .setWidth(425)
                    .setHeight(300)
                    .setCornerRadius(28)
                    .setHeaderView(header)
                    .setTheme(R.style.TapAd_Dialog)
                    .setAnimationStyle(R.style.ActivityEnter0Exit0Animation)
                    .setCancelable(false)
                    .setCloseView(close)
                    .setCanceledOnTouchOutside(false)
                    .setGravity(Gravity.CENTER)
                    .setOnShowListener(new TapDialogFragment.OnShowListener() {
                        @Override
                        public void onShow(TapDialogFragment dialog) {
                            listener.onAdShow();
                        }
                    }).setOnCloseListener(new TapDialogFragment.OnCloseListener() {
                @Override
                public void onClose() {
                    listener.onAdClose();
                }
            }).setOnErrorListener(new TapDialogFragment.OnErrorListener() {
                @Override
                public void onError(String errorMessage) {
                    listener.onAdError();
                }
            }).build().show();
        }
    }

    /**
     * Launches the interstitial stub activity for the ad's orientation and bridges its events to
     * the listener through a registry callback. Show and close pass through, a video error becomes
     * onAdError, and reward, skip and completion events are ignored.
     */
    final void showStubInterstitialActivity(Activity activity, AdInfo adInfo, AdRequest request,
            final TapInterstitialAd.InterstitialAdInteractionListener listener) {
        Intent intent = new Intent(activity, adInfo.orientation != 1 ? Stub_Interstitial_Portrait_Activity.class : Stub_Interstitial_Landscape_Activity.class);
        AdCallbackRegistry.Callback callback = new AdCallbackRegistry.Callback() {
            @Override
            public void onAdClose() {
                if (listener != null) {
                    listener.onAdClose();
                }
            }

            @Override
            public void onAdShow() {
                if (listener != null) {
                    listener.onAdShow();
                }
            }

            @Override
            public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int code, String message) {
            }

            @Override
            public void onSkippedVideo() {
            }

            @Override
            public void onVideoComplete() {
            }

            @Override
            public void onVideoError() {
                if (listener != null) {
                    listener.onAdError();
                }
            }
        };
        Bundle bundle = new Bundle();
        // As with the reward ads, the callback's hash code is its registry id. When it equals
        // Integer.MIN_VALUE, nothing is registered and no c_id extra is sent.
        if (callback.hashCode() != Integer.MIN_VALUE) {
            int callbackId = callback.hashCode();
            AdCallbackRegistry.register(callbackId, callback);
            TapADLogger.d("input callbackId:" + callbackId);
            bundle.putInt("c_id", callbackId);
        }
        bundle.putParcelable("data", adInfo);
        bundle.putParcelable("request", request);
        // The adType extra marks this launch as an interstitial; the reward video launches do not
        // set it.
        bundle.putString("adType", AdType.InterstitialAd.name());
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    /**
     * Fire-and-forget refill of the splash cache. Both the result and any error are ignored, but
     * the subscription is kept in disposables so dispose() can cancel it.
     */
    private void preloadSplashAd(AdRequest request) {
        Disposable disposable = adRequester.preloadAds(request, config, AdType.SplashAd)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean preloaded) throws Exception {
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                    }
                });
        disposables.add(disposable);
    }

    /**
     * For each visible ad missing from the previous snapshot, tracks its impression URL and calls
     * onAdShow. Example: if A and B were visible and now B and C are, only C is reported, and an
     * ad that scrolls away and returns is reported again. Entries with null data are skipped, and
     * an exception for one ad is swallowed so the rest are still reported.
     */
    private void trackVisibleAds(Set<ViewVisibilityTracker.TrackingInfo<?>> visibleTrackingInfoSet) {
        for (ViewVisibilityTracker.TrackingInfo<?> trackingInfo : visibleTrackingInfoSet) {
            if (visibleTrackingInfoSet.contains(trackingInfo) && !cachedVisibleTrackingInfoSet.contains(trackingInfo) && trackingInfo != null) {
                TapFeedAdImpl feedAd = (TapFeedAdImpl) trackingInfo.data;
                if (feedAd == null) continue;
                try {
                    // 曝光上报
                    AdTracker.getInstance().track(feedAd.getAdInfo().exportUrl);
                    // 回调
                    TapFeedAd.AdInteractionListener interactionListener = feedAd.getInteractionListener();
                    if (interactionListener != null) interactionListener.onAdShow(feedAd);
                } catch (Exception ignored) {

                }
            }
        }
    }

    private void trackSet(Set<ViewVisibilityTracker.TrackingInfo<?>> infoSet, String name) {
    }

    private void reportTrackingSets(Set<ViewVisibilityTracker.TrackingInfo<?>> visibleTrackingInfoSet, Set<ViewVisibilityTracker.TrackingInfo<?>> invisibleTrackingInfoSet) {

        trackSet(visibleTrackingInfoSet, "visibleTrackingInfoSet");
        trackSet(invisibleTrackingInfoSet, "invisibleTrackingInfoSet");
        trackSet(cachedVisibleTrackingInfoSet, "cachedVisibleTrackingInfoSet");
        trackSet(cachedInvisibleTrackingInfoSet, "cachedInvisibleTrackingInfoSet");
    }

    /**
     * Releases feed video players, forgets them and disposes all subscriptions, so in-flight loads
     * deliver nothing further; a second call leaves the already disposed subscriptions alone.
     */
    @Override
    public void dispose() {
        releaseVideoViews();
        videoViewsByContainer.clear();
        if (!disposables.isDisposed()) disposables.dispose();
    }

    /**
     * Requests banner ads and hands the app a TapBannerAd whose views are built on demand. An
     * empty response surfaces as onError(9999, "no result").
     */
    @Override
    public void loadBannerAd(final AdRequest adRequest, final BannerAdListener bannerAdListener) {
        if (config == null) {
            bannerAdListener.onError(9999, "not yet initialized");
            return;
        }

        Disposable disposable = adRequester
                .requestAds(adRequest, config, AdType.Banner)
                .subscribeOn(Schedulers.io())
                .map(new Function<List<AdInfo>, AdInfo>() {
                    @Override
                    public AdInfo apply(List<AdInfo> adInfos) throws Exception {
                        // Only the first ad is used, even if several come back.
                        if (adInfos.size() <= 0) {
                            throw new RuntimeException("no result");
                        } else {
                            return adInfos.get(0);
                        }
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<AdInfo>() {
                    @Override
                    public void accept(final AdInfo data) throws Exception {
                        //预处理
                        isRenderable(data);

                        // Each getBannerView() call builds a new view, and show() calls it too, so
                        // every view made is recorded in bannerViews for dispose().
                        TapBannerAd ad = new TapBannerAd() {
                            List<View> bannerViews = new ArrayList<View>();
                            private BannerInteractionListener interactionListener;

                            @Override
                            public void setBannerInteractionListener(BannerInteractionListener listener) {
                                interactionListener = listener;
                            }

                            @Override
                            public void show(Activity activity, int gravity, int offsetY) {
                                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                // Gravity 0 pins the banner to the top with offsetY as its top
                                // margin; any other value pins it to the bottom with offsetY as
                                // its bottom margin. Example: gravity 1 and offsetY 100 put it 100
                                // px above the bottom edge.
                                if (gravity == 0) {
                                    lp.gravity = Gravity.TOP;
                                    lp.setMargins(0, offsetY, 0, 0);
                                } else {
                                    lp.gravity = Gravity.BOTTOM;
                                    lp.setMargins(0, 0, 0, offsetY);
                                }
                                View bannerView = getBannerView();
                                if (bannerView != null) {
                                    ((FrameLayout) activity.getWindow().getDecorView().findViewById(android.R.id.content)).addView(bannerView, lp);
                                }
                            }

                            @Override
                            public View getBannerView() {
                                View view = null;
                                Context context = contextRef.get();
                                // Views are built only when the stored context is itself an
                                // Activity. Otherwise null is returned and still recorded, and
                                // show() then adds nothing.
                                if (context instanceof Activity) {
                                    Activity activity = (Activity) context;
                                    // Orientation 1 picks the landscape banner and anything else
                                    // picks portrait. The interaction listener current at this
                                    // call is passed in, so set it before showing.
                                    if (data.orientation == 1) {
                                        LandscapeBannerView landscapeBannerView = new LandscapeBannerView(activity);
                                        view = landscapeBannerView;
                                        landscapeBannerView.render(activity, data, null, interactionListener);
                                    } else {
                                        PortraitBannerView portraitBannerView = new PortraitBannerView(activity);
                                        view = portraitBannerView;
                                        portraitBannerView.render(activity, data, null, interactionListener);
                                    }
                                }
                                bannerViews.add(view);
                                return view;
                            }

                            @Override
                            public void dispose() {
                                // Only removes views from their parents; the list itself is kept.
                                for (View view : bannerViews) {
                                    if (view != null && view.getParent() != null) {
                                        ((ViewGroup) view.getParent()).removeView(view);
                                    }
                                }
                            }
                        };
                        bannerAdListener.onBannerAdLoad(ad);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // A null throwable gives an empty message.
                        bannerAdListener.onError(9999, throwable != null ? throwable.getMessage() : "");
                    }
                });

        disposables.add(disposable);
    }

    /**
     * The list is trimmed with subList. Example: asking for 2 when 5 load passes the first 2, and
     * asking for 5 when 3 load passes all 3. A negative count makes subList throw inside
     * onFeedAdLoad, and the trimmed list is a view of the full one.
     */
    @Override
    public void loadFeedAd(AdRequest adRequest, final int numberOfFeedAds, final FeedAdListener feedAdListener) {
        // Loads as below and hands over at most numberOfFeedAds of the ads.
        loadFeedAd(adRequest, new FeedAdListener() {
            @Override
            public void onError(int code, String message) {
                feedAdListener.onError(code, message);
            }

            @Override
            public void onFeedAdLoad(List<TapFeedAd> adList) {
                feedAdListener.onFeedAdLoad(adList.subList(0, Math.min(numberOfFeedAds, adList.size())));
            }
        });
    }

    /**
     * Delivers every ad that has material, wrapped as TapFeedAdImpl; errors go to onError(9999,
     * message), where message may be null.
     */
    @Override
    public void loadFeedAd(final AdRequest adRequest, final FeedAdListener feedAdListener) {
        if (config == null) {
            feedAdListener.onError(9999, "not yet initialized");
            return;
        }

        Disposable disposable = adRequester
                .requestAds(adRequest, config, AdType.NativeFeedAd)
                .map(new Function<List<AdInfo>, List<TapFeedAd>>() {  // 组装结果并返回
                    // buildFeedAds sits upstream of observeOn, so it is not moved to the main
                    // thread; only delivery happens there.
                    @Override
                    public List<TapFeedAd> apply(List<AdInfo> adInfoList) throws Exception {
                        return buildFeedAds(adInfoList);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<TapFeedAd>>() {
                    @Override
                    public void accept(List<TapFeedAd> adInfoList) throws Exception {
                        feedAdListener.onFeedAdLoad(adInfoList);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        feedAdListener.onError(9999, throwable.getMessage());
                    }
                });

        disposables.add(disposable);
    }

    /**
     * The chain requests on io, takes the first ad and rejects an expired video URL, preloads its
     * first image on the main thread, fetches its media on io through adFetcher, then hands the ad
     * over on the main thread through InterstitialLoadConsumer. Any failure along the way reaches
     * onError(9999, message).
     */
    @Override
    public void loadInterstitialAd(AdRequest adRequest, final InterstitialAdListener interstitialAdListener) {
        if (config == null) {
            interstitialAdListener.onError(9999, "not yet initialized");
            return;
        }

        Disposable disposable = adRequester.requestAds(adRequest, config, AdType.InterstitialAd)
                .map(new Function<List<AdInfo>, AdInfo>() {
                    @Override
                    public AdInfo apply(List<AdInfo> adInfoList) throws Exception {
                        // An empty list and an expired video URL fail the same way, with the
                        // message "no result".
                        if (adInfoList.size() <= 0) {
                            throw new RuntimeException("no result");
                        } else {
                            AdInfo adInfo = adInfoList.get(0);
                            if (!isVideoUrlValid(adInfo)) {
                                throw new RuntimeException("no result");
                            }
                            return adInfo;
                        }
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(new Function<AdInfo, AdInfo>() {
                    @Override
                    public AdInfo apply(AdInfo adInfo) throws Exception {
                        // A cleared context throws here, and the exception reaches onError.
                        List<ImageInfo> imageInfoList = adInfo.materialInfo.imageInfoList;
                        // Only the first image is preloaded, at the width and height the ad
                        // declares for it.
                        if (imageInfoList != null && imageInfoList.size() > 0) {
                            ImageInfo imageInfo = adInfo.materialInfo.imageInfoList.get(0);
                            Glide
                                    .with(contextRef.get().getApplicationContext())
                                    .load(imageInfo.imageUrl)
                                    .preload(imageInfo.width, imageInfo.height);
                        }
                        return adInfo;
                    }
                })
                .observeOn(Schedulers.io()).flatMap(new Function<AdInfo, ObservableSource<AdInfo>>() {
                    // The media fetch moves back to an io thread, and the ad is delivered only
                    // after the fetch emits.
                    @Override
                    public ObservableSource<AdInfo> apply(AdInfo adInfo) throws Exception {
                        return adFetcher.fetch(adInfo);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new InterstitialLoadConsumer(this, interstitialAdListener, adRequest), new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        interstitialAdListener.onError(9999, throwable.getMessage());
                    }
                });

        disposables.add(disposable);
    }

    /**
     * Same shape as the interstitial chain, but the main-thread step is RewardVideoMapper, which
     * announces the ad through onRewardVideoAdLoad before the media fetch; the fetched ad then
     * arrives again through onRewardVideoCached. So a failed fetch follows onRewardVideoAdLoad
     * with onError, and a success gives the listener two distinct ad objects for the same data.
     */
    @Override
    public void loadRewardVideoAd(AdRequest adRequest, final RewardVideoAdListener rewardVideoAdListener) {
        if (config == null) {
            rewardVideoAdListener.onError(9999, "not yet initialized");
            return;
        }

        Disposable disposable = adRequester.requestAds(adRequest, config, AdType.RewardedAd)
                .map(new Function<List<AdInfo>, AdInfo>() {
                    @Override
                    public AdInfo apply(List<AdInfo> adInfoList) throws Exception {
                        if (adInfoList.size() <= 0) {
                            throw new RuntimeException("no result");
                        } else {
                            AdInfo adInfo = adInfoList.get(0);
                            if (!isVideoUrlValid(adInfo)) {
                                throw new RuntimeException("no result");
                            }

                            return adInfo;
                        }
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(new RewardVideoMapper(this, rewardVideoAdListener, adRequest))
                .observeOn(Schedulers.io()).flatMap(new Function<AdInfo, ObservableSource<AdInfo>>() {
                    @Override
                    public ObservableSource<AdInfo> apply(AdInfo adInfo) throws Exception {
                        return adFetcher.fetch(adInfo);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RewardVideoLoadConsumer(this, rewardVideoAdListener, adRequest), new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) throws Exception {
                        rewardVideoAdListener.onError(9999, e.getMessage());
                    }
                });

        disposables.add(disposable);
    }

    /**
     * Serves a splash ad from the local cache rather than from a fresh request, under a timeout,
     * and after every outcome preloads ads to refill the cache for the next call.
     */
    @Override
    public void loadSplashAd(final AdRequest request, final SplashAdListener listener) {
        if (config == null) {
            listener.onError(9999, "not yet initialized");
            return;
        }

        // -1 marks an unset value; it stays -1 if reading the remote setting throws.
        long fetchDuration = -1;
        try {
            // The remote value is in seconds. Example: 3 becomes 3000 ms and is used, while 10
            // becomes 10000, fails isTimeoutValid, and the AdSettings value is tried; if that is
            // also outside 1000 to 5000, 3000 ms is used. The default 0 falls through.
            fetchDuration = RemoteConfig.getInstance().get("splash_timeout_millisecond", Integer.class, 0) * 1000;
        } catch (Throwable t) {
            // 下发参数转换错误
        }

        if (!isTimeoutValid(fetchDuration)) {
            fetchDuration = AdSettings.getInstance().getSplashTimeoutMillis();
        }

        if (!isTimeoutValid(fetchDuration)) {
            fetchDuration = 3000;
        }

        // The timeout covers the cached read and the filtering; exceeding it emits a
        // TimeoutException that goes to the error consumer.
        Disposable disposable = adRequester.requestCachedAds(request, config, AdType.SplashAd)
                .map(new Function<List<AdInfo>, AdInfo>() {
                    @Override
                    public AdInfo apply(List<AdInfo> result) throws Exception {
                        List<AdInfo> filtered = new ArrayList<>();
                        // Only ads that have at least one image and whose trackId is still in the
                        // cached id set qualify, and the first of them in result order is chosen.
                        Set<String> trackingSet = new HashSet<>(adRequester.getCachedTrackIds(request, config, AdType.SplashAd));
                        for (AdInfo adInfo : result) {
                            if (hasImages(adInfo)) {
                                if (trackingSet.contains(adInfo.trackId)) filtered.add(adInfo);
                            }
                        }
                        if (filtered.size() <= 0) {
                            throw new RuntimeException("no result");
                        } else {
                            // The chosen ad is removed from the cache so the next call does not
                            // serve it again.
                            AdInfo splashAdData = filtered.get(0);
                            // 移除使用过的广告
                            adRequester.removeCachedAd(splashAdData.trackId, request, config, AdType.SplashAd);
                            // 返回广告结果
                            return splashAdData;
                        }
                    }
                })
                .timeout(fetchDuration, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(new Function<AdInfo, AdInfo>() {
                    @Override
                    public AdInfo apply(AdInfo splashAdData) throws Exception {
                        // Only image preloading needs the activity; without one, the ad passes
                        // through unchanged and is still delivered.
                        final Activity activity = ActivityUtils.getActivity(contextRef.get());
                        if (activity == null) {
                            return splashAdData;
                        }
                        if (splashAdData == null) {
                            return null;
                        }

                        if (splashAdData.materialInfo == null) {
                            return splashAdData;
                        }

                        if (splashAdData.materialInfo.imageInfoList.size() > 0) {
                            // Preloads the first image at its original size into Glide's cache, so
                            // a later load of the same URL can be served from there.
                            Glide.with(activity.getApplicationContext()).load(splashAdData.materialInfo.imageInfoList.get(0).imageUrl).preload();
                        }

                        return splashAdData;
                    }
                }).subscribe(new SplashLoadConsumer(this, listener, request), new Consumer<Throwable>() {
                    // On any error, including a timeout or "no result", the app receives
                    // onError(9999, message) and a preload starts.
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        listener.onError(9999, throwable.getMessage());
                        preloadSplashAd(request);
                    }
                }, new Action() {
                    // onComplete runs after a successful delivery, so a preload also follows every
                    // served ad.
                    @Override
                    public void run() throws Exception {
                        preloadSplashAd(request);
                    }
                });

        disposables.add(disposable);
    }

    /**
     * Stops visibility handling and suspends every feed video known to the map.
     */
    @Override
    public void pause() {
        paused = true;
        for (Map.Entry<ViewGroup, FeedAdVideoView> entry : videoViewsByContainer.entrySet()) {
            FeedAdVideoView videoView = entry.getValue();
            if (videoView != null) videoView.suspendPlayback();
        }
    }

    /**
     * Only clears the flag; playback restarts when the next visibility callback plays the
     * top-ranked visible video again.
     */
    @Override
    public void resume() {
        paused = false;
    }


}
