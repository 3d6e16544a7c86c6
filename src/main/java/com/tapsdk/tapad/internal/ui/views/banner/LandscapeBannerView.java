/*
 * Shows a landscape banner ad and drives its button from the state of a download presenter. Each
 * constructor inflates the layout into this view and caches its children; render() then binds one
 * AdInfo, wires the click handlers and decides between standalone mode and shared mode. In
 * standalone mode it creates its own presenter, shows a close button, records an exposure when
 * attached and forwards clicks to the listener. In shared mode the caller supplies the presenter
 * and the close button is hidden. updateInteractionLayout() reads adInfo and the presenter, so it
 * is only safe once render() has set both, and every presenter callback routes back into it.
 */
package com.tapsdk.tapad.internal.ui.views.banner;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Keep;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.tapsdk.tapad.R;
import com.tapsdk.tapad.TapBannerAd;
import com.tapsdk.tapad.internal.ApkFiles;
import com.tapsdk.tapad.internal.DetachAction;
import com.tapsdk.tapad.internal.DownloadPresenter;
import com.tapsdk.tapad.internal.PresenterAction;
import com.tapsdk.tapad.internal.interaction.InteractionHandler;
import com.tapsdk.tapad.internal.tracker.AdTracker;
import com.tapsdk.tapad.internal.utils.PackageUtils;
import com.tapsdk.tapad.internal.utils.TapADLogger;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.InteractionInfo;

import java.io.File;
import java.text.DecimalFormat;

@Keep
public class LandscapeBannerView extends RelativeLayout {
    /**
     * Lowest progress the bar displays while a download runs, so a download that has just started
     * still shows a visible sliver.
     */
    public static final int MIN_PROGRESS = 10;
    /**
     * Receives click, download and close events, but only in standalone mode; each handler checks
     * useAlone before calling it.
     */
    TapBannerAd.BannerInteractionListener bannerInteractionListener;
    /**
     * Either created here by initPresenter() or supplied to render(); it stays null until render()
     * runs.
     */
    DownloadPresenter downloadPresenter;
    private RelativeLayout landscapeAdsMasterRelativeLayout;
    private ImageView landscapeBannerAdLogoImageView;
    private TextView landscapeBannerAdLogoTextView;
    LinearLayout landscapeBannerAdLogoLinearLayout;
    private ImageView landscapeCloseBannerImageView;
    private TextView landscapeInteractionTextView;
    private ProgressBar landscapeDownloadProgressBar;
    private FrameLayout landscapeDownloadFrameLayout;
    private RelativeLayout landscapeScoreRelativeLayout;
    private TextView landscapeRealScoreTextView;
    private TextView landscapePrivacyTextView;
    private TextView landscapePermissionTextView;
    private TextView landscapePrivacyVersionTextView;
    private TextView landscapeSupplierTextView;
    /**
     * True only when render() received no presenter and built its own; it gates exposure tracking
     * and every listener callback.
     */
    private boolean useAlone;
    /**
     * Set by render() and read by the click handlers, the presenter callbacks and
     * updateInteractionLayout().
     */
    private AdInfo adInfo;

    public LandscapeBannerView(Context context) {
        super(context);
        initView();
    }

    public LandscapeBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public LandscapeBannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public LandscapeBannerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    /**
     * Builds a presenter whose callbacks all redraw the button through updateInteractionLayout(),
     * which needs adInfo; render() assigns adInfo synchronously before any callback can use it.
     */
    private void initPresenter() {
        downloadPresenter = new DownloadPresenter(getContext(), new DownloadPresenter.DownloadListener() {
            @Override
            public void onInstallSuccess() {
                TapADLogger.d("install success");
                updateInteractionLayout();
            }

            @Override
            public void onDownloadProgress(int percent) {
                TapADLogger.d("updateDownloadProgress:" + percent);
                // Values at or below MIN_PROGRESS are ignored, so the floor set by
                // updateInteractionLayout() stays in place. For example, a callback with 4 leaves
                // the bar at 10, while a callback with 37 moves it to 37.
                if (percent > MIN_PROGRESS) {
                    landscapeDownloadProgressBar.setProgress(percent);
                }
            }

            @Override
            public void onDownloadComplete() {
                // The button is redrawn first and installation then starts automatically, without
                // waiting for a second tap.
                updateInteractionLayout();
                downloadPresenter.execute(new DownloadPresenter.InstallAction(adInfo));
            }

            @Override
            public void onInstallFail() {
                TapADLogger.d("install fail");
                updateInteractionLayout();
            }

            @Override
            public void onStateChanged() {
                updateInteractionLayout();
            }

            @Override
            public void onDownloadError() {
                TapADLogger.d("downloadError");
                updateInteractionLayout();
            }
        });
    }

    /**
     * Inflating with this as root attaches the layout's views under this RelativeLayout, so every
     * lookup below finds them; all four constructors rely on it.
     */
    private void initView() {
        // view for landscape
        View landscapeView = RelativeLayout.inflate(getContext(), R.layout.tapad_view_banner_landscape, this);
        landscapeInteractionTextView = landscapeView.findViewById(R.id.landscapeInteractionTextView);
        landscapeDownloadProgressBar = landscapeView.findViewById(R.id.landscapeDownloadProgressBar);
        landscapeDownloadFrameLayout = landscapeView.findViewById(R.id.landscapeDownloadFrameLayout);
        landscapeScoreRelativeLayout = landscapeView.findViewById(R.id.landscapeScoreRelativeLayout);
        landscapeRealScoreTextView = landscapeView.findViewById(R.id.landscapeRealScoreTextView);
        landscapeCloseBannerImageView = landscapeView.findViewById(R.id.landscapeCloseBannerImageView);
        landscapePrivacyTextView = landscapeView.findViewById(R.id.landscapePrivacyTextView);
        landscapePermissionTextView = landscapeView.findViewById(R.id.landscapePermissionTextView);
        landscapePrivacyVersionTextView = landscapeView.findViewById(R.id.landscapePrivacyVersionTextView);
        landscapeSupplierTextView = landscapeView.findViewById(R.id.landscapeSupplierTextView);
        landscapeBannerAdLogoTextView = landscapeView.findViewById(R.id.landscapeBannerAdLogoTextView);
        landscapeBannerAdLogoImageView = landscapeView.findViewById(R.id.landscapeBannerAdLogoImageView);
        landscapeAdsMasterRelativeLayout = landscapeView.findViewById(R.id.landscapeAdsMasterRelativeLayout);
        landscapeBannerAdLogoLinearLayout = landscapeView.findViewById(R.id.landscapeBannerAdLogoLinearLayout);
    }

    /**
     * Used only in shared mode, where the caller owns the presenter's lifecycle.
     */
    private void providePresenter(DownloadPresenter presenter) {
        this.downloadPresenter = presenter;
    }

    /**
     * Does nothing when the view is not attached to a parent. Otherwise the parent is assumed to
     * be a ViewGroup.
     */
    private void tryToRemoveSelf() {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Exposure is reported only in standalone mode; in shared mode the owner of the presenter
        // is left to report it. useAlone is false until render() runs, so attaching before
        // render() tracks nothing.
        if (useAlone) {
            AdTracker.getInstance().track(adInfo.exportUrl);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        TapADLogger.d("banner onDetachedFromWindow");
        super.onDetachedFromWindow();
        // This runs on every detach, including in shared mode where the presenter belongs to the
        // caller. Before render there is no presenter yet.
        if (downloadPresenter != null) downloadPresenter.execute(new DetachAction());
    }

    /**
     * A null presenter selects standalone mode and a non-null one selects shared mode; the
     * listener may be null, and every call to it is null-checked.
     */
    public void render(final Activity activity, final AdInfo adInfo, DownloadPresenter presenter, TapBannerAd.BannerInteractionListener listener) {
        if (presenter == null) {
            initPresenter();
            useAlone = true;

            landscapeCloseBannerImageView.setVisibility(View.VISIBLE);

            // closeButtonInfo position 0: close button on the right, otherwise on the left
            if (adInfo.closeButtonInfo.position == 0) {
                // The rules are added to the existing layout params of the logo and the close
                // button, which places the logo in the corner opposite the close button.
                final RelativeLayout.LayoutParams logoLayoutParams = (RelativeLayout.LayoutParams) landscapeBannerAdLogoLinearLayout.getLayoutParams();
                logoLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                logoLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);

                final RelativeLayout.LayoutParams closeBtnLayoutParams = (RelativeLayout.LayoutParams) landscapeCloseBannerImageView.getLayoutParams();
                closeBtnLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                closeBtnLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);
            } else {
                final RelativeLayout.LayoutParams logoLayoutParams = (RelativeLayout.LayoutParams) landscapeBannerAdLogoLinearLayout.getLayoutParams();
                logoLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                logoLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);

                final RelativeLayout.LayoutParams closeBtnLayoutParams = (RelativeLayout.LayoutParams) landscapeCloseBannerImageView.getLayoutParams();
                closeBtnLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                closeBtnLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
            }

            // The params were changed in place, and that alone does not trigger a new layout pass,
            // so both views ask for one.
            landscapeBannerAdLogoLinearLayout.requestLayout();
            landscapeCloseBannerImageView.requestLayout();
        } else {
            useAlone = false;
            providePresenter(presenter);
            landscapeCloseBannerImageView.setVisibility(View.GONE);
        }

        // This is stored only after the presenter is chosen. It must come before
        // updateInteractionLayout() below, which dereferences adInfo.
        this.adInfo = adInfo;
        this.bannerInteractionListener = listener;

        ((TextView) findViewById(R.id.landscapeTitleTextView)).setText(adInfo.materialInfo.title);
        ((TextView) findViewById(R.id.landscapeDescriptionTextView)).setText(adInfo.materialInfo.description);

        ImageView iconImageView = findViewById(R.id.landscapeIconImageView);
        // Loading with the application context makes Glide tie the request to the application's
        // lifecycle rather than to the activity's.
        Glide.with(activity.getApplicationContext()).load(adInfo.materialInfo.iconUrl).into(iconImageView);

        // A tap anywhere on the ad body runs the view interaction. The listener hears of it only
        // in standalone mode.
        landscapeAdsMasterRelativeLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                InteractionHandler.handleInteraction(activity, adInfo.viewInteractionInfo);

                if (null != bannerInteractionListener && useAlone) {
                    bannerInteractionListener.onAdClick();
                }
            }
        });


        // 设置二次行为监听
        updateInteractionLayout();
        // Each tap reports clickUrl first, whatever action follows.
        landscapeInteractionTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                AdTracker.getInstance().track(adInfo.clickUrl);
                // 按钮行为
                InteractionInfo interactionInfo = adInfo.btnInteractionInfo;
                // Type 1 means an app download or launch; any other type is passed straight to
                // InteractionHandler.
                if (interactionInfo.interactionType == 1) {
                    // 判断是否需要下载
                    if (PackageUtils.isAppInstalled(activity, LandscapeBannerView.this.adInfo.materialInfo.packageName)) {
                        boolean success = PackageUtils.launchApp(activity, LandscapeBannerView.this.adInfo.materialInfo.packageName);
                        if (!success) {
                            TapADLogger.d("LandscapeBannerView 打开异常");
                        }
                    } else {
                        // The choice follows the presenter's current state: DEFAULT or ERROR
                        // starts a retry. In any other state an APK already on disk is installed,
                        // and otherwise the download is started again.
                        DownloadPresenter.DownloadState downloadState = downloadPresenter.getDownloadState();
                        PresenterAction action;
                        if (downloadState == DownloadPresenter.DownloadState.DEFAULT || downloadState == DownloadPresenter.DownloadState.ERROR) {
                            updateInteractionLayout();
                            action = new DownloadPresenter.RetryAction(LandscapeBannerView.this.adInfo);
                        } else {
                            // lookup file here
                            File apkPath = ApkFiles.getApkFile(getContext(), adInfo);
                            if (apkPath.exists()) {
                                action = new DownloadPresenter.InstallAction(LandscapeBannerView.this.adInfo);
                            } else {
                                action = new DownloadPresenter.DownloadAction(LandscapeBannerView.this.adInfo);
                            }
                        }
                        // 触发
                        downloadPresenter.execute(action);
                    }

                    // For type 1 this fires whether the tap launched the app or began a download
                    // action.
                    if (null != bannerInteractionListener && useAlone) {
                        bannerInteractionListener.onDownloadClick();
                    }
                } else {
                    InteractionHandler.handleInteraction(activity, interactionInfo);
                }
            }
        });

        // score
        landscapeScoreRelativeLayout.setVisibility(adInfo.score > 0.0 ? View.VISIBLE : View.GONE);
        if (adInfo.score > 0.0) {
            try {
                // The "#.0" pattern keeps one decimal and drops a leading zero. For example, 4.56
                // becomes "4.6" and 0.5 becomes ".5".
                DecimalFormat decimalFormat = new DecimalFormat("#.0");
                String scoreText = decimalFormat.format(adInfo.score);
                landscapeRealScoreTextView.setText(scoreText);
            } catch (Exception ignored) { }
        }

        landscapeCloseBannerImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removing the view from its parent fires onDetachedFromWindow, which sends a
                // DetachAction to the presenter.
                tryToRemoveSelf();

                if (null != bannerInteractionListener && useAlone) {
                    bannerInteractionListener.onAdClose();
                }
            }
        });

        landscapePrivacyTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                InteractionHandler.openPrivacyLink(activity, adInfo.privacyLink);
            }
        });

        landscapePermissionTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                InteractionHandler.showPermissions(activity, adInfo.permissionCollections);
            }
        });

        // version
        if (adInfo.projectVersion != null && adInfo.projectVersion.length() > 0) {
            // The resource string is used as a format pattern with projectVersion as its single
            // argument.
            String result = String.format(getResources().getString(R.string.tapad_ad_version_title), adInfo.projectVersion);
            landscapePrivacyVersionTextView.setText(result);
        } else {
            landscapePrivacyVersionTextView.setText("");
        }

        // supplier
        if (adInfo.projectSupplier != null && adInfo.projectSupplier.length() > 0) {
            landscapeSupplierTextView.setText(adInfo.projectSupplier);
        } else {
            landscapeSupplierTextView.setText("");
        }

        // The logo image is shown only for logoStatus 1.
        landscapeBannerAdLogoImageView.setVisibility(adInfo.logoInfo.logoStatus == 1 ? View.VISIBLE : View.GONE);
        String logoName = getResources().getString(R.string.tapad_str_ads);
        // A custom title is used only if it has between 1 and 4 characters. For example, "AD" is
        // shown as is, while a 9-character title falls back to the default string.
        if (adInfo.logoInfo.logoTitle != null && adInfo.logoInfo.logoTitle.length() > 0 && adInfo.logoInfo.logoTitle.length() < 5) {
            logoName = adInfo.logoInfo.logoTitle;
        }
        landscapeBannerAdLogoTextView.setText(logoName);
    }

    /**
     * Needs adInfo to be set, and for type 1 it also needs downloadPresenter. It is called from
     * render() and from every presenter callback.
     */
    public void updateInteractionLayout() {
        if (adInfo.btnInteractionInfo.interactionType == 1) {
            DownloadPresenter.DownloadState downloadState = downloadPresenter.getDownloadState();
            // An installed app shows the "open" style unless a download is running. A running
            // download keeps the progress view even when an older copy of the app is installed.
            if ((downloadState != DownloadPresenter.DownloadState.STARTED) && PackageUtils.isAppInstalled(getContext(), adInfo.materialInfo.packageName)) {
                landscapeInteractionTextView.setText(R.string.tapad_banner_open);
                landscapeInteractionTextView.setBackgroundResource(R.drawable.tapad_bg_reward_button_light_green_corner20dp);
                landscapeInteractionTextView.setTextColor(getResources().getColor(R.color.tapad_color_green));
                landscapeDownloadFrameLayout.setVisibility(View.GONE);
                landscapeInteractionTextView.setVisibility(View.VISIBLE);
            } else {
                landscapeInteractionTextView.setBackgroundResource(R.drawable.tapad_bg_reward_button_green_corner20dp);
                landscapeInteractionTextView.setTextColor(getResources().getColor(android.R.color.white));

                // Read before the state check so the STARTED branch can apply the MIN_PROGRESS
                // floor. For example, a progress of 3 is displayed as 10.
                int progress = downloadPresenter.getProgress();

                if (downloadState == DownloadPresenter.DownloadState.DEFAULT || downloadState == DownloadPresenter.DownloadState.ERROR) {
                    landscapeInteractionTextView.setText(R.string.tapad_banner_download);
                    landscapeDownloadFrameLayout.setVisibility(View.GONE);
                    landscapeInteractionTextView.setVisibility(View.VISIBLE);
                } else if (downloadState == DownloadPresenter.DownloadState.STARTED) {
                    landscapeDownloadFrameLayout.setVisibility(View.VISIBLE);
                    landscapeDownloadProgressBar.setProgress(Math.max(progress, MIN_PROGRESS));
                    landscapeInteractionTextView.setVisibility(View.GONE);
                } else {
                    landscapeDownloadFrameLayout.setVisibility(View.GONE);
                    landscapeInteractionTextView.setVisibility(View.VISIBLE);
                    landscapeInteractionTextView.setText(R.string.tapad_banner_install);
                }
            }

        } else {
            // For interactions that are not downloads, the server's button name is used when
            // present, with the generic "open" label as the fallback.
            if (adInfo.btnName != null && adInfo.btnName.length() > 0) {
                landscapeInteractionTextView.setText(adInfo.btnName);
            } else {
                landscapeInteractionTextView.setText(R.string.tapad_banner_open);
            }
        }
    }
}
