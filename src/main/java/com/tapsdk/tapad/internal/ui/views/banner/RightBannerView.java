/*
 * A banner ad view that inflates a fixed layout, fills it from an AdInfo in render, and keeps its
 * single action button in step with a DownloadPresenter. render must run first: it stores the
 * AdInfo and the presenter (the caller's, or a new one whose listener calls
 * updateInteractionLayout on every download event), and updateInteractionLayout and the click
 * handlers read both. A button click either launches an installed package, starts or retries a
 * download, or installs an APK already on disk, or else hands off to InteractionHandler. Other
 * regions open the view interaction, the privacy link or the permission list. A one-shot layout
 * listener hides the score row when the banner is too short.
 */
package com.tapsdk.tapad.internal.ui.views.banner;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Keep;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.tapsdk.tapad.R;
import com.tapsdk.tapad.internal.ApkFiles;
import com.tapsdk.tapad.internal.DownloadPresenter;
import com.tapsdk.tapad.internal.interaction.InteractionHandler;
import com.tapsdk.tapad.internal.tracker.AdTracker;
import com.tapsdk.tapad.internal.utils.PackageUtils;
import com.tapsdk.tapad.internal.utils.TapADLogger;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.InteractionInfo;

import java.io.File;
import java.text.DecimalFormat;

@Keep
public class RightBannerView extends RelativeLayout {

    /**
     * Lower bound for the progress bar while a download is STARTED, so a reported 3 is drawn as 10
     * and a just-started download never shows an empty bar.
     */
    public static final int MIN_PROGRESS = 10;

    private TextView rightSquareBannerInteractionTextView;
    private ProgressBar rightSquareBannerDownloadProgressBar;
    private RelativeLayout rightSquareBannerScoreRelativeLayout;
    private TextView rightSquareBannerRealScoreTextView;
    private TextView rightSquareBannerSupplierTextView;
    private TextView rightSquareBannerPrivacyVersionTextView;
    private TextView rightSquareBannerPrivacyTextView;
    private TextView rightSquareBannerPermissionTextView;
    private FrameLayout rightSquareBannerDownloadFrameLayout;
    private LinearLayout rightBannerMasterLinearLayout;
    private FrameLayout rightSquareBannerInteractionFrameLayout;
    private TextView rightSquareAdLogoTextView;
    private ImageView rightSquareAdLogoImageView;
    private RelativeLayout rightSquareBannerAdsRelativeLayout;

    /**
     * Assigned only in render; updateInteractionLayout and the button handler dereference it, so
     * both depend on render having run.
     */
    private AdInfo adInfo;

    /**
     * Either the presenter handed to render or one built in initDownloadPresenter;
     * getDownloadPresenter exposes it, so a later render call can be given the same instance.
     */
    DownloadPresenter downloadPresenter;

    /**
     * Every constructor ends in initView, so the child-view fields are looked up right after
     * construction, before render can be called.
     */
    public RightBannerView(Context context) {
        super(context);
        initView();
    }

    public RightBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public RightBannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public RightBannerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    /**
     * The listener refreshes the button on every download event. On completion it also issues an
     * InstallAction at once, so a finished download moves on to installation with no further
     * click. The listener captures the adInfo parameter rather than the field.
     */
    private void initDownloadPresenter(final Activity activity, final AdInfo adInfo) {
        downloadPresenter = new DownloadPresenter(activity, new DownloadPresenter.DownloadListener() {

            @Override
            public void onDownloadPaused() {
                updateInteractionLayout();
            }

            @Override
            public void onDownloadProgress(int percent) {
                TapADLogger.d("updateDownloadProgress:" + percent);
                updateInteractionLayout();
            }


            @Override
            public void onDownloadComplete() {
                updateInteractionLayout();
                downloadPresenter.execute(new DownloadPresenter.InstallAction(adInfo));
            }

            @Override
            public void onDownloadResumed() {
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

    private void initView() {
        // Inflating with this as root attaches the layout's children to this view, and the
        // returned adView is this view itself, so the lookups below search the inflated tree.
        View adView = RelativeLayout.inflate(getContext(), R.layout.tapad_view_banner_w320, this);

        rightSquareBannerInteractionTextView = adView.findViewById(R.id.rightSquareBannerInteractionTextView);
        rightSquareBannerDownloadProgressBar = adView.findViewById(R.id.rightSquareBannerDownloadProgressBar);
        rightSquareBannerScoreRelativeLayout = adView.findViewById(R.id.rightSquareBannerScoreRelativeLayout);
        rightSquareBannerRealScoreTextView = adView.findViewById(R.id.rightSquareBannerRealScoreTextView);
        rightSquareBannerPrivacyTextView = adView.findViewById(R.id.rightSquareBannerPrivacyTextView);
        rightSquareBannerPermissionTextView = adView.findViewById(R.id.rightSquareBannerPermissionTextView);
        rightSquareBannerDownloadFrameLayout = adView.findViewById(R.id.rightSquareBannerDownloadFrameLayout);
        rightBannerMasterLinearLayout = adView.findViewById(R.id.rightBannerMasterLinearLayout);
        rightSquareBannerInteractionFrameLayout = adView.findViewById(R.id.rightSquareBannerInteractionFrameLayout);
        rightSquareBannerPrivacyVersionTextView = adView.findViewById(R.id.rightSquareBannerPrivacyVersionTextView);
        rightSquareBannerSupplierTextView = adView.findViewById(R.id.rightSquareBannerSupplierTextView);
        rightSquareAdLogoTextView = adView.findViewById(R.id.rightSquareAdLogoTextView);
        rightSquareAdLogoImageView = adView.findViewById(R.id.rightSquareAdLogoImageView);
        rightSquareBannerAdsRelativeLayout = adView.findViewById(R.id.rightSquareBannerAdsRelativeLayout);

    }

    /**
     * Only stores the instance; no listener is attached here, so button refreshes for a supplied
     * presenter depend on the listener it was built with.
     */
    private void providePresenter(DownloadPresenter downloadPresenter) {
        this.downloadPresenter = downloadPresenter;
    }

    public DownloadPresenter getDownloadPresenter() {
        return downloadPresenter;
    }

    @Override
    protected void onDetachedFromWindow() {
        TapADLogger.d("banner onDetachedFromWindow");
        super.onDetachedFromWindow();
    }

    /**
     * Order matters: the presenter is set up first and adInfo stored next, because
     * updateInteractionLayout at the end of this block reads both. Each call replaces the click
     * listeners but adds another global layout listener.
     */
    public void render(final Activity activity, final AdInfo adInfo, final DownloadPresenter downloadPresenter) {
        if (downloadPresenter == null) {
            initDownloadPresenter(activity, adInfo);
        } else {
            providePresenter(downloadPresenter);
        }

        this.adInfo = adInfo;
        ((TextView) findViewById(R.id.rightSquareBannerTitleTextView)).setText(adInfo.materialInfo.title);
        ((TextView) findViewById(R.id.rightSquareBannerDescriptionTextView)).setText(adInfo.materialInfo.description);
        ImageView iconImageView = findViewById(R.id.rightSquareBannerIconImageView);
        Glide.with(activity)
                .load(adInfo.materialInfo.iconUrl)
                .into(iconImageView);

        // Sets the initial label, colours and progress state before any click or download event
        // happens.
        updateInteractionLayout();

        rightSquareBannerInteractionTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click URL is tracked on every button press, whichever branch follows.
                AdTracker.getInstance().track(adInfo.clickUrl);
                InteractionInfo btnInteraction = adInfo.btnInteractionInfo;
                // Any type other than 1 is passed wholly to InteractionHandler; only type 1 goes
                // through the package check and the download state.
                if (btnInteraction.interactionType != 1) {
                    InteractionHandler.handleInteraction(activity, btnInteraction);
                } else {
                    // An installed package is launched; a failed launch is only logged and the
                    // download path is not tried.
                    if (PackageUtils.isAppInstalled(activity, RightBannerView.this.adInfo.materialInfo.packageName)) {
                        if (!PackageUtils.launchApp(activity, RightBannerView.this.adInfo.materialInfo.packageName)) {
                            TapADLogger.d("RightBannerView 打开异常");
                        }
                    } else {
                        DownloadPresenter.DownloadState state = RightBannerView.this.downloadPresenter.getDownloadState();
                        // DEFAULT or ERROR leads to a RetryAction after a refresh. In every other
                        // state the APK file decides: if it exists on disk it is installed,
                        // otherwise a fresh DownloadAction starts.
                        if (state == DownloadPresenter.DownloadState.DEFAULT
                                || state == DownloadPresenter.DownloadState.ERROR) {
                            updateInteractionLayout();

                            RightBannerView.this.downloadPresenter.execute(new DownloadPresenter.RetryAction(RightBannerView.this.adInfo));
                        } else {
                            File downloadFile = ApkFiles.getApkFile(getContext(), adInfo);
                            if (downloadFile.exists()) {
                                RightBannerView.this.downloadPresenter.execute(new DownloadPresenter.InstallAction(RightBannerView.this.adInfo));
                            } else {
                                RightBannerView.this.downloadPresenter.execute(new DownloadPresenter.DownloadAction(RightBannerView.this.adInfo));
                            }
                        }
                    }
                }
            }
        });
        rightSquareBannerAdsRelativeLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the banner body uses viewInteractionInfo, which is separate from the
                // button's btnInteractionInfo, and this path does not track clickUrl.
                InteractionHandler.handleInteraction(activity, adInfo.viewInteractionInfo);
            }
        });
        // A score of zero or below hides the row and leaves its text unset.
        rightSquareBannerScoreRelativeLayout.setVisibility(adInfo.score > 0 ? VISIBLE : GONE);
        if (adInfo.score > 0) {
            try {
                // The "#.0" pattern keeps one decimal and drops a leading zero: 4.56 becomes "4.6"
                // and 0.5 becomes ".5". Any exception is swallowed, leaving the previous text.
                DecimalFormat decimalFormat = new DecimalFormat("#.0");
                rightSquareBannerRealScoreTextView.setText(decimalFormat.format(adInfo.score));
            } catch (Exception ignored) {
            }
        }

        rightSquareBannerPrivacyTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                InteractionHandler.openPrivacyLink(activity, adInfo.privacyLink);
            }
        });
        rightSquareBannerPermissionTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                InteractionHandler.showPermissions(activity, adInfo.permissionCollections);
            }
        });

        // Hide the score row when the banner is too short to fit the interaction button
        rightBannerMasterLinearLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // A height of 0 means layout has not happened yet, so the listener stays
                // registered until a positive height arrives and then removes itself, running its
                // check once. Example: master height 80 with the button frame at top 60 and height
                // 32 gives 80 < 92, so the score row is hidden.
                if (rightBannerMasterLinearLayout.getHeight() > 0) {
                    rightBannerMasterLinearLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (rightBannerMasterLinearLayout.getHeight() < rightSquareBannerInteractionFrameLayout.getTop()
                            + rightSquareBannerInteractionFrameLayout.getHeight()) {
                        rightSquareBannerScoreRelativeLayout.setVisibility(GONE);
                    }
                }
            }
        });


        // A null or empty version clears the text instead of leaving it as it was, which matters
        // when render is called again on the same view.
        if (adInfo.projectVersion != null && adInfo.projectVersion.length() > 0) {
            String privacyText = String.format(getResources().getString(R.string.tapad_ad_version_title), adInfo.projectVersion);
            rightSquareBannerPrivacyVersionTextView.setText(privacyText);
        } else {
            rightSquareBannerPrivacyVersionTextView.setText("");
        }
        if (adInfo.projectSupplier != null && adInfo.projectSupplier.length() > 0) {
            rightSquareBannerSupplierTextView.setText(adInfo.projectSupplier);
        } else {
            rightSquareBannerSupplierTextView.setText("");
        }

        // The logo image is shown only when logoStatus is exactly 1.
        rightSquareAdLogoImageView.setVisibility(adInfo.logoInfo.logoStatus == 1 ? VISIBLE : GONE);
        String adText = getResources().getString(R.string.tapad_str_ads);
        // A custom logo title replaces the default label only when it has 1 to 4 characters; a
        // 5-character or empty title falls back to the resource string.
        if (adInfo.logoInfo.logoTitle != null
                && adInfo.logoInfo.logoTitle.length() > 0
                && adInfo.logoInfo.logoTitle.length() < 5) {
            adText = adInfo.logoInfo.logoTitle;
        }
        rightSquareAdLogoTextView.setText(adText);
    }

    /**
     * Called from render and from every presenter callback. For types other than 1 only the text
     * changes, to btnName or the default open label, and colours and progress are left alone. For
     * type 1, an installed package outside STARTED gets the light "open" style; otherwise the
     * green style is used and the state picks label or progress bar.
     */
    public void updateInteractionLayout() {
        if (adInfo.btnInteractionInfo.interactionType != 1) {
            if (!TextUtils.isEmpty(adInfo.btnName)) {
                rightSquareBannerInteractionTextView.setText(adInfo.btnName);
            } else {
                rightSquareBannerInteractionTextView.setText(R.string.tapad_banner_open);
            }
            return;
        }
        DownloadPresenter.DownloadState state = downloadPresenter.getDownloadState();
        // STARTED is tested before the install check, so a running download keeps showing progress
        // even if the package is already installed.
        if (state != DownloadPresenter.DownloadState.STARTED
                && PackageUtils.isAppInstalled(getContext(), adInfo.materialInfo.packageName)) {
            rightSquareBannerInteractionTextView.setText(R.string.tapad_banner_open);
            rightSquareBannerDownloadFrameLayout.setVisibility(GONE);
            rightSquareBannerInteractionTextView.setVisibility(VISIBLE);
            rightSquareBannerInteractionTextView.setBackgroundResource(R.drawable.tapad_bg_reward_button_light_green_corner24dp);
            rightSquareBannerInteractionTextView.setTextColor(getResources().getColor(R.color.tapad_color_green));
        } else {
            rightSquareBannerInteractionTextView.setBackgroundResource(R.drawable.tapad_bg_reward_button_green_corner24dp);
            rightSquareBannerInteractionTextView.setTextColor(getResources().getColor(android.R.color.white));
            int progress = downloadPresenter.getProgress();
            // DEFAULT and ERROR both show the download label with the button visible and the
            // progress frame hidden, matching the click handler, which retries in both states.
            if (state == DownloadPresenter.DownloadState.DEFAULT) {
                rightSquareBannerInteractionTextView.setText(R.string.tapad_banner_download);
                rightSquareBannerDownloadFrameLayout.setVisibility(GONE);
                rightSquareBannerInteractionTextView.setVisibility(VISIBLE);
            } else if (state == DownloadPresenter.DownloadState.ERROR) {
                rightSquareBannerInteractionTextView.setText(R.string.tapad_banner_download);
                rightSquareBannerDownloadFrameLayout.setVisibility(GONE);
                rightSquareBannerInteractionTextView.setVisibility(VISIBLE);
            } else if (state == DownloadPresenter.DownloadState.STARTED) {
                rightSquareBannerDownloadFrameLayout.setVisibility(VISIBLE);
                // Progress comes from the presenter and is clamped from below: 0 is drawn as 10
                // and 45 stays 45. The text button is hidden while the bar shows.
                rightSquareBannerDownloadProgressBar.setProgress(Math.max(progress, MIN_PROGRESS));
                rightSquareBannerInteractionTextView.setVisibility(GONE);
            } else {
                // Every remaining state falls through to the install label with the button
                // visible.
                rightSquareBannerDownloadFrameLayout.setVisibility(GONE);
                rightSquareBannerInteractionTextView.setVisibility(VISIBLE);
                rightSquareBannerInteractionTextView.setText(R.string.tapad_banner_install);
            }
        }
    }
}
