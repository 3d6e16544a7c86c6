/*
 * Renders a landscape half-screen interstitial ad card and drives its action button through an app
 * download and install lifecycle. render must run first: it stores the AdInfo, reuses or creates a
 * DownloadPresenter, loads the first cover image with Glide and wires the click listeners.
 * onAttachedToWindow and updateInteractionLayout both read that stored state. Every presenter
 * callback and every action-button tap funnels into updateInteractionLayout, which rebuilds the
 * button text, colours and progress bar from the presenter state and whether the package is
 * installed. Taps on the card body, privacy link and permissions label are passed to
 * InteractionHandler.
 */
package com.tapsdk.tapad.internal.ui.views.interstitial;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Keep;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.tapsdk.tapad.R;
import com.tapsdk.tapad.TapInterstitialAd;
import com.tapsdk.tapad.internal.ApkFiles;
import com.tapsdk.tapad.internal.DownloadPresenter;
import com.tapsdk.tapad.internal.interaction.InteractionHandler;
import com.tapsdk.tapad.internal.tracker.AdTracker;
import com.tapsdk.tapad.internal.utils.PackageUtils;
import com.tapsdk.tapad.internal.utils.TapADLogger;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.ImageInfo;
import com.tapsdk.tapad.model.entities.InteractionInfo;

import java.util.List;

/**
 * Every constructor calls initView, which inflates the inner layout into this RelativeLayout, so
 * all child views exist before render is called.
 */
@Keep
public class InterstitialLandscapeView extends RelativeLayout {
    /**
     * Floor for the drawn progress while a download is STARTED: a reported progress of 3 is drawn
     * as 10, while 45 is drawn as 45.
     */
    public static final int MIN_PROGRESS = 10;

    private FrameLayout bottomSquareBannerDownloadFrameLayout;
    private View rootView;
    private RelativeLayout bottomSquareBannerRelativeLayout;
    private TextView bottomSquareBannerInteractionTextView;
    private ProgressBar bottomSquareBannerDownloadProgressBar;
    private TextView bottomSquareBannerPrivacyTextView;
    private TextView bottomSquareBannerPermissionTextView;
    private TextView bottomSquareBannerPrivacyVersionTextView;
    private TextView bottomSquareBannerSupplierTextView;
    private ImageView adCoverImageView;

    private TapInterstitialAd.InterstitialAdInteractionListener interstitialAdInteractionListener;
    private AdInfo adInfo;
    /**
     * Either supplied by the caller in render or built by initDownloadPresenter; it stays null
     * until render runs.
     */
    private DownloadPresenter downloadPresenter;

    public InterstitialLandscapeView(Context context) {
        super(context);

        initView();
    }

    public InterstitialLandscapeView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();
    }

    public InterstitialLandscapeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView();
    }

    public InterstitialLandscapeView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        initView();
    }

    /**
     * Builds a presenter whose callbacks each call updateInteractionLayout to re-derive the button
     * from current state; the completion callback also queues an InstallAction on the same
     * presenter, so installation starts without another tap.
     */
    private void initDownloadPresenter(final Activity activity, final AdInfo adInfo) {
        downloadPresenter = new DownloadPresenter(activity, new DownloadPresenter.DownloadListener() {
            @Override
            public void onDownloadProgress(int downloadProgress) {
                TapADLogger.d("updateDownloadProgress:" + downloadProgress);

                updateInteractionLayout();
            }

            @Override
            public void onStateChanged() {
                updateInteractionLayout();
            }

            @Override
            public void onDownloadComplete() {
                updateInteractionLayout();

                downloadPresenter.execute(new DownloadPresenter.InstallAction(adInfo));
            }

            @Override
            public void onDownloadPaused() {
                updateInteractionLayout();
            }

            @Override
            public void onDownloadStart() {
                TapADLogger.d("downloadStart---");
                updateInteractionLayout();
            }

            @Override
            public void onDownloadError() {
                TapADLogger.d("downloadError");
                updateInteractionLayout();
            }
        });
    }

    //初始化视图
    private void initView() {
        // Passing this as the root attaches the inflated layout directly, so rootView is this view
        // itself and the lookups below search its children.
        rootView = inflate(getContext(), R.layout.tapad_view_interstitial_half_landscape_inner, this);

        bottomSquareBannerInteractionTextView = rootView.findViewById(R.id.bottomSquareBannerInteractionTextView);

        bottomSquareBannerDownloadProgressBar = rootView.findViewById(R.id.bottomSquareBannerDownloadProgressBar);

        bottomSquareBannerPrivacyTextView = rootView.findViewById(R.id.bottomSquareBannerPrivacyTextView);

        bottomSquareBannerPermissionTextView = rootView.findViewById(R.id.bottomSquareBannerPermissionTextView);

        bottomSquareBannerDownloadFrameLayout = rootView.findViewById(R.id.bottomSquareBannerDownloadFrameLayout);

        // 法务相关
        bottomSquareBannerPrivacyVersionTextView = rootView.findViewById(R.id.bottomSquareBannerPrivacyVersionTextView);
        bottomSquareBannerSupplierTextView = rootView.findViewById(R.id.bottomSquareBannerSupplierTextView);

        // The whole card container; render gives it its own click handling for the view
        // interaction, separate from the action button.
        bottomSquareBannerRelativeLayout = rootView.findViewById(R.id.interstitial_half_landscape_inner);

        adCoverImageView = rootView.findViewById(R.id.adCoverImage);
    }

    private void providePresenter(DownloadPresenter downloadPresenter) {
        this.downloadPresenter = downloadPresenter;
    }

    /**
     * Returns whichever presenter render installed, passed in or newly built; null before render.
     */
    public DownloadPresenter getDownloadPresenter() {
        return downloadPresenter;
    }

    @Override
    protected void onAttachedToWindow() {
        // adInfo is set only by render, so render must run before this view is attached; each
        // attach reports the export URL again.
        super.onAttachedToWindow();

        // 广告曝光
        AdTracker.getInstance().track(adInfo.exportUrl);
    }

    @Override
    protected void onDetachedFromWindow() {
        TapADLogger.d("banner onDetachedFromWindow");

        super.onDetachedFromWindow();
    }

    /**
     * The presenter and adInfo are stored first because updateInteractionLayout, the attach hook
     * and every listener read them.
     */
    public void render(
            final Activity activity,
            AdInfo adInfo,
            DownloadPresenter downloadPresenter,
            TapInterstitialAd.InterstitialAdInteractionListener interstitialAdInteractionListener) {
        // A passed-in presenter is reused as is, along with its current download state; only when
        // none is given is a new one built for this activity and ad.
        if (downloadPresenter != null) {
            providePresenter(downloadPresenter);
        } else {
            initDownloadPresenter(activity, adInfo);
        }

        this.interstitialAdInteractionListener = interstitialAdInteractionListener;
        this.adInfo = adInfo;

        TextView bottomSquareBannerDescriptionTextView = findViewById(R.id.bottomSquareBannerDescriptionTextView);
        bottomSquareBannerDescriptionTextView.setText(adInfo.materialInfo.description);

        final List<ImageInfo> imageInfoList = adInfo.materialInfo.imageInfoList;

        // With an empty image list the method stops here: only the description is filled, and the
        // cover, the button state, every click listener and the version and supplier texts stay
        // unset.
        if (imageInfoList.size() == 0) {
            return;
        }

        // Only the first image is used, requested at the width and height the ad reports for it.
        Glide.with(activity)
                .load(imageInfoList.get(0).imageUrl)
                .override(imageInfoList.get(0).width, imageInfoList.get(0).height)
                .into(adCoverImageView);

        // Sets the initial button look before any download callback arrives.
        updateInteractionLayout();

        bottomSquareBannerInteractionTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // 上报点击事件
                AdTracker.getInstance().track(adInfo.clickUrl);

                // The click URL is reported before branching, so every tap is counted, including
                // one that only relaunches an installed app.
                InteractionInfo btnInteractionInfo = adInfo.btnInteractionInfo;
                // Type 1 is the download flow: launch the app if installed, otherwise act on the
                // presenter state. Any other type goes straight to InteractionHandler.
                if (btnInteractionInfo.interactionType == 1) {
                    //先进行打开应用操作
                    if (PackageUtils.isAppInstalled(activity, InterstitialLandscapeView.this.adInfo.materialInfo.packageName)) {
                        boolean isOpenApp = PackageUtils.launchApp(activity, InterstitialLandscapeView.this.adInfo.materialInfo.packageName);

                        if (!isOpenApp) {
                            TapADLogger.d("BottomBannerView 打开异常");
                        }
                    } else {
                        DownloadPresenter.DownloadState downloadState = InterstitialLandscapeView.this.downloadPresenter.getDownloadState();

                        // DEFAULT or ERROR means no usable download exists, so the layout is
                        // refreshed and a RetryAction queued. In any other state, the APK file on
                        // disk decides between installing it and downloading again.
                        if (downloadState == DownloadPresenter.DownloadState.DEFAULT || downloadState == DownloadPresenter.DownloadState.ERROR) {
                            updateInteractionLayout();

                            InterstitialLandscapeView.this.downloadPresenter.execute(new DownloadPresenter.RetryAction(InterstitialLandscapeView.this.adInfo));
                        } else {
                            if (ApkFiles.getApkFile(getContext(), adInfo).exists()) {
                                InterstitialLandscapeView.this.downloadPresenter.execute(new DownloadPresenter.InstallAction(InterstitialLandscapeView.this.adInfo));
                            } else {
                                InterstitialLandscapeView.this.downloadPresenter.execute(new DownloadPresenter.DownloadAction(InterstitialLandscapeView.this.adInfo));
                            }
                        }
                    }
                } else {
                    // 应用跳转
                    InteractionHandler.handleInteraction(
                            activity,
                            btnInteractionInfo);
                }
            }
        });

        //卡片的整体交互
        bottomSquareBannerRelativeLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // 应用跳转
                InteractionHandler.handleInteraction(
                        activity,
                        adInfo.viewInteractionInfo);
            }
        });

        //隐私协议
        bottomSquareBannerPrivacyTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                InteractionHandler.openPrivacyLink(
                        activity,
                        adInfo.privacyLink);
            }
        });

        //隐私设置（权限）
        bottomSquareBannerPermissionTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                InteractionHandler.showPermissions(
                        activity,
                        adInfo.permissionCollections);
            }
        });

        //版本号
        if (adInfo.projectVersion != null && adInfo.projectVersion.length() > 0) {
            // The version is inserted into the localized format string, so a version of 2.1 fills
            // that string's placeholder.
            String versionTip = String.format(getResources().getString(R.string.tapad_ad_version_title), adInfo.projectVersion);
            bottomSquareBannerPrivacyVersionTextView.setText(versionTip);
        } else {
            // Setting an empty string clears any version left by an earlier render when this ad
            // has none.
            bottomSquareBannerPrivacyVersionTextView.setText("");
        }

        //开发商
        if (adInfo.projectSupplier != null && adInfo.projectSupplier.length() > 0) {
            bottomSquareBannerSupplierTextView.setText(adInfo.projectSupplier);
        } else {
            // Same clearing rule as the version: a null or empty supplier leaves the label blank.
            bottomSquareBannerSupplierTextView.setText("");
        }
    }

    /**
     * Reads adInfo and downloadPresenter, so it is valid only after render. Called from render,
     * from the download-branch click handler and from every presenter callback, each call resets
     * the button text, and on the download branch its visibility and progress frame.
     */
    public void updateInteractionLayout() {
        if (adInfo.btnInteractionInfo.interactionType == 1) {// 下载类型
            DownloadPresenter.DownloadState downloadState = downloadPresenter.getDownloadState();
            // An installed package shows Open unless a download is running: with state STARTED and
            // the app installed, the progress bar is still shown.
            if (downloadState != DownloadPresenter.DownloadState.STARTED && PackageUtils.isAppInstalled(getContext(), adInfo.materialInfo.packageName)
            ) { //已安装
                bottomSquareBannerInteractionTextView.setText(R.string.tapad_banner_open);
                bottomSquareBannerDownloadFrameLayout.setVisibility(GONE);
                bottomSquareBannerInteractionTextView.setVisibility(VISIBLE);
                bottomSquareBannerInteractionTextView.setBackgroundResource(R.drawable.tapad_bg_reward_button_light_green_corner24dp);
                bottomSquareBannerInteractionTextView.setTextColor(getResources().getColor(R.color.tapad_color_green));

                return;
            } else {
                // Every not-installed state shares the solid green background with white text; the
                // branches below choose only the text and whether the button or the progress frame
                // is visible.
                bottomSquareBannerInteractionTextView.setBackgroundResource(R.drawable.tapad_bg_reward_button_green_corner24dp);
                bottomSquareBannerInteractionTextView.setTextColor(getResources().getColor(android.R.color.white));
            }

            int downProgress = downloadPresenter.getProgress();
            // Not downloaded yet, or failed: the button offers to download and the progress frame
            // is hidden.
            if (downloadState == DownloadPresenter.DownloadState.DEFAULT || downloadState == DownloadPresenter.DownloadState.ERROR) {//未下载
                bottomSquareBannerInteractionTextView.setText(R.string.tapad_banner_download);

                bottomSquareBannerDownloadFrameLayout.setVisibility(GONE);
                bottomSquareBannerInteractionTextView.setVisibility(VISIBLE);
            } else if (downloadState == DownloadPresenter.DownloadState.STARTED) {
                bottomSquareBannerDownloadFrameLayout.setVisibility(VISIBLE);
                bottomSquareBannerDownloadProgressBar.setProgress(Math.max(downProgress, MIN_PROGRESS));
                bottomSquareBannerInteractionTextView.setVisibility(GONE);
            } else {
                // Any state other than DEFAULT, ERROR or STARTED is shown as downloaded and
                // waiting to install.
                bottomSquareBannerDownloadFrameLayout.setVisibility(GONE);
                bottomSquareBannerInteractionTextView.setVisibility(VISIBLE);

                //下载完成待安装
                bottomSquareBannerInteractionTextView.setText(R.string.tapad_banner_install);
            }
        } else {
            // Non-download interactions show the ad's own button name, falling back to the Open
            // string when it is null or empty; colours and visibility are left as they are.
            if (adInfo.btnName != null && adInfo.btnName.length() > 0) {
                bottomSquareBannerInteractionTextView.setText(adInfo.btnName);
            } else {
                bottomSquareBannerInteractionTextView.setText(R.string.tapad_banner_open);
            }
        }
    }
}
