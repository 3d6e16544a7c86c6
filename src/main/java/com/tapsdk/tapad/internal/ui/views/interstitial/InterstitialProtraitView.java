/*
 * Shows a portrait interstitial ad and drives its action button from download and install state.
 * The constructors inflate the layout and cache child views, then render binds an AdInfo to those
 * views, picks or builds a DownloadPresenter and wires the click handlers. updateInteractionLayout
 * maps the presenter's state and whether the app is installed to the button's label, style and
 * progress bar, and every callback of a presenter built here calls it again. render must run
 * before the view is attached, because onAttachedToWindow reads the stored ad's export URL.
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

import java.io.File;
import java.text.DecimalFormat;
import java.util.List;

@Keep
public class InterstitialProtraitView extends RelativeLayout {

    /**
     * Either the presenter passed to render or one built by initDownloadPresenter; the button
     * click handler and updateInteractionLayout both read its state.
     */
    private DownloadPresenter downloadPresenter;
    private TextView bottomSquareBannerInteractionTextView;
    private FrameLayout bottomSquareBannerDownloadFrameLayout;
    private ProgressBar bottomSquareBannerDownloadProgressBar;
    private TextView bottomSquareBannerRealScoreTextView;
    private TextView bottomSquareBannerPrivacyVersionTextView;
    private TextView bottomSquareBannerSupplierTextView;
    private RelativeLayout bottomSquareBannerScoreRelativeLayout;
    private ImageView adCoverImageView;

    private RelativeLayout bottomSquareBannerRelativeLayout;
    private TextView bottomSquareBannerPrivacyTextView;
    private TextView bottomSquareBannerPermissionTextView;

    /**
     * Set by render and read later by onAttachedToWindow, updateInteractionLayout and the click
     * handlers, so none of them work before render.
     */
    private AdInfo adInfo;
    private TapInterstitialAd.InterstitialAdInteractionListener interstitialAdInteractionListener;

    /**
     * Lowest value shown on the progress bar while a download is started: a progress of 3 shows as
     * 10, while 45 shows as 45.
     */
    public static final int MIN_PROGRESS = 10;

    /**
     * Every constructor ends in initView, so the child view fields are filled whichever way the
     * view is created.
     */
    public InterstitialProtraitView(Context context) {
        super(context);
        initView();
    }

    public InterstitialProtraitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public InterstitialProtraitView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public InterstitialProtraitView(Context context, AttributeSet attrs,
                                    int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    /**
     * Builds a presenter whose callbacks all refresh the button through updateInteractionLayout,
     * so the shown state follows the download.
     */
    private void initDownloadPresenter(final Activity activity, final AdInfo adInfo) {
        downloadPresenter = new DownloadPresenter(activity, new DownloadPresenter.DownloadListener() {
            @Override
            public void onDownloadPaused() {
                updateInteractionLayout();
            }

            @Override
            public void onDownloadProgress(int progress) {
                TapADLogger.d("updateDownloadProgress:" + progress);
                updateInteractionLayout();
            }

            @Override
            public void onDownloadComplete() {
                updateInteractionLayout();
                // An install is requested as soon as the download finishes, with no second tap on
                // the button.
                downloadPresenter.execute(new DownloadPresenter.InstallAction(adInfo));
            }

            @Override
            public void onDownloadCancel() {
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
        // Passing this as the parent attaches the inflated layout to this view and returns this
        // view, so root and this are the same object.
        View root = InterstitialProtraitView.inflate(getContext(), R.layout.tapad_view_interstitial_half_protrait_inner, this);
        bottomSquareBannerInteractionTextView = root.findViewById(R.id.bottomSquareBannerInteractionTextView);
        bottomSquareBannerDownloadProgressBar = root.findViewById(R.id.bottomSquareBannerDownloadProgressBar);
        bottomSquareBannerScoreRelativeLayout = root.findViewById(R.id.bottomSquareBannerScoreRelativeLayout);
        bottomSquareBannerRealScoreTextView = root.findViewById(R.id.bottomSquareBannerRealScoreTextView);
        bottomSquareBannerPrivacyTextView = root.findViewById(R.id.bottomSquareBannerPrivacyTextView);
        bottomSquareBannerPermissionTextView = root.findViewById(R.id.bottomSquareBannerPermissionTextView);
        bottomSquareBannerDownloadFrameLayout = root.findViewById(R.id.bottomSquareBannerDownloadFrameLayout);

        bottomSquareBannerPrivacyVersionTextView = root.findViewById(R.id.bottomSquareBannerPrivacyVersionTextView);
        bottomSquareBannerSupplierTextView = root.findViewById(R.id.bottomSquareBannerSupplierTextView);

        bottomSquareBannerRelativeLayout = root.findViewById(R.id.interstitial_half_portait_inner);
        adCoverImageView = root.findViewById(R.id.adCoverImage);

    }

    private void providePresenter(DownloadPresenter downloadPresenter) {
        this.downloadPresenter = downloadPresenter;
    }

    public DownloadPresenter getDownloadPresenter() {
        return downloadPresenter;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Records the export URL on each attach; adInfo must already be set by render or this
        // throws.
        AdTracker.getInstance().track(adInfo.exportUrl);
    }

    @Override
    protected void onDetachedFromWindow() {
        TapADLogger.d("banner onDetachedFromWindow");
        super.onDetachedFromWindow();
    }

    public void render(final Activity activity, final AdInfo ad,
                       DownloadPresenter anotherDownloadPresenter,
                       TapInterstitialAd.InterstitialAdInteractionListener anotherInteractionListener) {
        // A non-null presenter is used as is and no listener is registered on it here, so only a
        // presenter built by initDownloadPresenter refreshes this view on download events.
        if (anotherDownloadPresenter != null) {
            this.downloadPresenter = anotherDownloadPresenter;
        } else {
            initDownloadPresenter(activity, ad);
        }

        this.interstitialAdInteractionListener = anotherInteractionListener;

        this.adInfo = ad;

        ((TextView) findViewById(R.id.bottomSquareBannerTitleTextView)).setText(ad.materialInfo.title);
        ((TextView) findViewById(R.id.bottomSquareBannerDescriptionTextView)).setText(ad.materialInfo.description);
        ImageView iconImageView = findViewById(R.id.bottomSquareBannerIconImageView);

        Glide.with(activity).load(ad.materialInfo.iconUrl).into(iconImageView);

        List<ImageInfo> imageInfoList = ad.materialInfo.imageInfoList;
        // With an empty image list the method stops here, so the button label, all click handlers,
        // score, version and supplier stay unset.
        if (imageInfoList.size() == 0) {
            return;
        }
        // The cover is requested at the image's own size, since the view has none before layout.
        Glide.with(activity).load(imageInfoList.get(0).imageUrl).override(imageInfoList.get(0).width, imageInfoList.get(0).height).into(adCoverImageView);

        // Sets the starting button state before any download callback arrives.
        updateInteractionLayout();

        bottomSquareBannerInteractionTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the button records the click URL; the card click below does not.
                AdTracker.getInstance().track(ad.clickUrl);
                InteractionInfo interactionInfo = ad.btnInteractionInfo;
                // Type 1 is handled here as an app install path: launch if installed, else retry
                // from DEFAULT or ERROR, else install an existing APK file or start a download.
                // All other types go to InteractionHandler with the button's interaction info.
                if (interactionInfo.interactionType == 1) {
                    if (PackageUtils.isAppInstalled(activity, adInfo.materialInfo.packageName)) {
                        if (!PackageUtils.launchApp(activity, adInfo.materialInfo.packageName)) {
                            TapADLogger.d("BottomBannerView 打开异常");
                        }
                    } else {
                        // A tap while any other state is current (such as STARTED) takes the else
                        // branch, which installs if the APK file is already on disk and otherwise
                        // issues a DownloadAction.
                        DownloadPresenter.DownloadState downloadState = downloadPresenter.getDownloadState();
                        if (downloadState == DownloadPresenter.DownloadState.DEFAULT
                                || downloadState == DownloadPresenter.DownloadState.ERROR) {
                            updateInteractionLayout();
                            downloadPresenter.execute(new DownloadPresenter.RetryAction(adInfo));
                        } else {
                            File apkFile = ApkFiles.getApkFile(getContext(), ad);
                            if (apkFile.exists()) {
                                downloadPresenter.execute(new DownloadPresenter.InstallAction(adInfo));
                            } else {
                                downloadPresenter.execute(new DownloadPresenter.DownloadAction(adInfo));
                            }
                        }
                    }
                } else {
                    InteractionHandler.handleInteraction(activity, interactionInfo);
                }
            }
        });

        // A tap on the whole card uses viewInteractionInfo, which is separate from the button's
        // btnInteractionInfo.
        bottomSquareBannerRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InteractionHandler.handleInteraction(activity, ad.viewInteractionInfo);
            }
        });

        // The score row is hidden for a score of zero or below.
        bottomSquareBannerScoreRelativeLayout.setVisibility(ad.score > 0 ? View.VISIBLE : View.GONE);
        if (ad.score > 0) {
            try {
                // The pattern keeps one decimal and drops a leading zero: 4.56 shows as "4.6" and
                // 0.5 as ".5".
                DecimalFormat decimalFormat = new DecimalFormat("#.0");
                String realScore = decimalFormat.format(ad.score);
                bottomSquareBannerRealScoreTextView.setText(realScore);
            } catch (Exception e) {

            }

        }

        bottomSquareBannerPrivacyTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InteractionHandler.openPrivacyLink(activity, ad.privacyLink);
            }
        });

        bottomSquareBannerPermissionTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InteractionHandler.showPermissions(activity, ad.permissionCollections);
            }
        });

        // The version is inserted into a string resource template; null or empty clears the text
        // so nothing from an earlier render remains.
        if (ad.projectVersion != null && ad.projectVersion.length() > 0) {
            String strVersion = String.format(getResources().getString(R.string.tapad_ad_version_title), ad.projectVersion);
            bottomSquareBannerPrivacyVersionTextView.setText(strVersion);
        } else {
            bottomSquareBannerPrivacyVersionTextView.setText("");
        }

        // The supplier is shown as given; null or empty clears the text the same way.
        if (ad.projectSupplier != null && ad.projectSupplier.length() > 0) {
            bottomSquareBannerSupplierTextView.setText(ad.projectSupplier);
        } else {
            bottomSquareBannerSupplierTextView.setText("");
        }

    }

    /**
     * Requires render to have set adInfo and downloadPresenter. For type 1 an installed app shows
     * the open label in the light style; otherwise the green style is used and the state picks the
     * download label, the progress bar or the install label. Other types only change the label
     * text.
     */
    public void updateInteractionLayout() {
        if (adInfo.btnInteractionInfo.interactionType == 1) {
            DownloadPresenter.DownloadState downloadState = downloadPresenter.getDownloadState();
            // STARTED is checked first, so a download in progress keeps showing its progress even
            // when the package already reports as installed.
            if (downloadState != DownloadPresenter.DownloadState.STARTED && PackageUtils.isAppInstalled(getContext(), adInfo.materialInfo.packageName)) {
                bottomSquareBannerInteractionTextView.setText(R.string.tapad_banner_open);
                bottomSquareBannerDownloadFrameLayout.setVisibility(View.GONE);
                bottomSquareBannerInteractionTextView.setVisibility(View.VISIBLE);

                bottomSquareBannerInteractionTextView.setBackgroundResource(R.drawable.tapad_bg_reward_button_light_green_corner24dp );
                bottomSquareBannerInteractionTextView.setTextColor(getResources().getColor(R.color.tapad_color_green));

            } else {
                bottomSquareBannerInteractionTextView.setBackgroundResource(R.drawable.tapad_bg_reward_button_green_corner24dp );
                bottomSquareBannerInteractionTextView.setTextColor(getResources().getColor(android.R.color.white));

                // Progress is read before the state check but used only in the STARTED branch.
                int progress = downloadPresenter.getProgress();
                if (downloadState == DownloadPresenter.DownloadState.DEFAULT
                        || downloadState == DownloadPresenter.DownloadState.ERROR) {
                    bottomSquareBannerInteractionTextView.setText(R.string.tapad_banner_download);
                    bottomSquareBannerDownloadFrameLayout.setVisibility(View.GONE);
                    bottomSquareBannerInteractionTextView.setVisibility(View.VISIBLE);
                } else if (downloadState == DownloadPresenter.DownloadState.STARTED) {
                    bottomSquareBannerDownloadFrameLayout.setVisibility(View.VISIBLE);
                    // The progress frame replaces the button, so the button cannot be tapped while
                    // a download runs.
                    bottomSquareBannerDownloadProgressBar.setProgress(Math.max(progress, MIN_PROGRESS));
                    bottomSquareBannerInteractionTextView.setVisibility(View.GONE);
                } else {
                    bottomSquareBannerDownloadFrameLayout.setVisibility(View.GONE);
                    bottomSquareBannerInteractionTextView.setVisibility(View.VISIBLE);
                    bottomSquareBannerInteractionTextView.setText(R.string.tapad_banner_install);
                }
            }
        } else {
            // For non-download types the ad's button name is used when present, with the open
            // label as fallback; background, colour and visibility are left as they are.
            if (adInfo.btnName != null && adInfo.btnName.length() > 0) {
                bottomSquareBannerInteractionTextView.setText(adInfo.btnName);
            } else {
                bottomSquareBannerInteractionTextView.setText(R.string.tapad_banner_open);
            }
        }
    }

}
