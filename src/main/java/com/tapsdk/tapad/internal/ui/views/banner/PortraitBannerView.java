/*
 * Portrait ad banner that inflates a fixed layout, fills it from an AdInfo in render, and drives a
 * download, install or open button through a DownloadPresenter. render either builds its own
 * presenter (stand-alone mode, which shows a close button, tracks exposure on attach and fires
 * listener callbacks) or uses one passed in by the caller. Presenter callbacks and button taps
 * both lead back to updateInteractionLayout, which reads the presenter's state and progress to
 * choose the button label or the progress bar. updateInteractionLayout dereferences adInfo and the
 * presenter, so it must not run before render. Detaching from the window sends a DetachAction to
 * whichever presenter is held.
 */
package com.tapsdk.tapad.internal.ui.views.banner;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Keep;
import android.text.TextUtils;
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
import com.tapsdk.tapad.internal.AdType;
import com.tapsdk.tapad.internal.ApkFiles;
import com.tapsdk.tapad.internal.DetachAction;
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
public class PortraitBannerView extends RelativeLayout {

  public PortraitBannerView(Context context) {
    super(context);
    initView();
  }

  public PortraitBannerView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initView();
  }

  public PortraitBannerView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initView();
  }

  public PortraitBannerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    initView();
  }

  /**
   * Floor for the progress bar: updateInteractionLayout never shows less than 10 while a download
   * is started, and the progress callback ignores values at or below it.
   */
  public static final int MIN_PROGRESS = 10;
  private TextView portraitInteractionTextView;
  private ProgressBar portraitDownloadProgressBar;
  private FrameLayout portraitDownloadFrameLayout;
  private LinearLayout portraitScoreLinearLayout;
  private TextView portraitRealScoreTextView;
  private ImageView portraitCloseBannerImageView;
  private TextView portraitPrivacyTextView;
  private TextView portraitPermissionTextView;
  private TextView portraitPrivacyVersionTextView;
  private TextView portraitSupplierTextView;
  private TextView portraitBannerAdLogoTextView;
  private ImageView portraitBannerAdLogoImageView;

  private RelativeLayout portraitAdsRelativeLayout;
  private LinearLayout portraitBannerAdLogoLinearLayout;

  private AdInfo adInfo;
  /**
   * True only when render created its own presenter; it gates exposure tracking on attach and
   * every BannerInteractionListener callback.
   */
  private boolean useAlone;

  /**
   * Either the presenter built by initPresenter or the caller's, set through providePresenter;
   * null until render runs.
   */
  DownloadPresenter downloadPresenter;

  private String adType;
  TapBannerAd.BannerInteractionListener bannerInteractionListener;

  /**
   * Every callback except onDownloadProgress re-reads presenter state by calling
   * updateInteractionLayout, so the button always follows the presenter rather than tracking state
   * itself.
   */
  private void initPresenter() {
    downloadPresenter = new DownloadPresenter(getContext(), new DownloadPresenter.DownloadListener() {
      @Override
      public void onInstallSuccess() {
        TapADLogger.d("install success");
        updateInteractionLayout();
      }

      @Override
      public void onDownloadProgress(int progress) {
        TapADLogger.d("updateDownloadProgress:" + progress);
        // Skipping values at or below MIN_PROGRESS keeps the bar from dropping under the floor set
        // in updateInteractionLayout; a reported 5 leaves the bar at 10.
        if (progress > MIN_PROGRESS) {
          portraitDownloadProgressBar.setProgress(progress);
        }
      }

      @Override
      public void onDownloadComplete() {
        updateInteractionLayout();
        // Installation is queued right after the layout refresh, so a finished download installs
        // without another tap.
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

  private void initView() {
    View view = inflate(getContext(), R.layout.tapad_view_banner_portrait, this);
    portraitInteractionTextView = view.findViewById(R.id.portraitInteractionTextView);
    portraitDownloadProgressBar = view.findViewById(R.id.portraitDownloadProgressBar);
    portraitDownloadFrameLayout = view.findViewById(R.id.portraitDownloadFrameLayout);
    portraitScoreLinearLayout = view.findViewById(R.id.portraitScoreLinearLayout);
    portraitRealScoreTextView = view.findViewById(R.id.portraitRealScoreTextView);
    portraitCloseBannerImageView = view.findViewById(R.id.portraitCloseBannerImageView);
    portraitPrivacyTextView = view.findViewById(R.id.portraitPrivacyTextView);
    portraitPermissionTextView = view.findViewById(R.id.portraitPermissionTextView);
    portraitPrivacyVersionTextView = view.findViewById(R.id.portraitPrivacyVersionTextView);
    portraitSupplierTextView = view.findViewById(R.id.portraitSupplierTextView);
    portraitBannerAdLogoTextView = view.findViewById(R.id.portraitBannerAdLogoTextView);
    portraitBannerAdLogoImageView = view.findViewById(R.id.portraitBannerAdLogoImageView);

    portraitAdsRelativeLayout = view.findViewById(R.id.portraitAdsRelativeLayout);

    portraitBannerAdLogoLinearLayout = view.findViewById(R.id.portraitBannerAdLogoLinearLayout);

    // 信息流广告不显示Logo
    if (TextUtils.equals(adType, AdType.NativeFeedAd.name())) {
      portraitBannerAdLogoTextView.setVisibility(View.GONE);
      portraitBannerAdLogoImageView.setVisibility(View.GONE);
      portraitBannerAdLogoLinearLayout.setVisibility(View.GONE);
    }
  }

  private void providePresenter(DownloadPresenter downloadPresenter) {
    this.downloadPresenter = downloadPresenter;
  }

  /**
   * Assumes the parent is a ViewGroup; removal triggers onDetachedFromWindow and so the
   * presenter's DetachAction.
   */
  private void tryToRemoveSelf() {
    if (getParent() != null) {
      ((ViewGroup) getParent()).removeView(this);
    }
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();

    // Tracks the export URL on each attach in stand-alone mode, so re-attaching the same view
    // tracks again; before render useAlone is false, so adInfo is not read.
    if (useAlone) {
      AdTracker.getInstance().track(adInfo.exportUrl);
    }
  }

  /**
   * Removing the view, including through the close button, runs DetachAction on the presenter,
   * once render has set it.
   */
  @Override
  protected void onDetachedFromWindow() {
    TapADLogger.d("banner onDetachedFromWindow");
    super.onDetachedFromWindow();
    // The null check covers a view detached before render ever set a presenter.
    if (downloadPresenter != null) downloadPresenter.execute(new DetachAction());
  }

  public void render(final Activity activity,
                     final AdInfo adInfo,
                     DownloadPresenter downloadPresenter,
                     final TapBannerAd.BannerInteractionListener bannerInteractionListener) {
    // A null presenter selects stand-alone mode; a non-null one means the caller owns the
    // presenter and its lifecycle.
    if (downloadPresenter == null) {
      // 独自使用
      initPresenter();

      useAlone = true;
      // 关闭按钮显示
      portraitCloseBannerImageView.setVisibility(VISIBLE);
      // 关闭按钮位置不同，只需要判断关闭按钮左右即可
      if (adInfo.closeButtonInfo.position == 0) {
        // closeButtonInfo.position 0 puts the logo on the left and the close button on the right;
        // any other value mirrors them. Both LEFT/RIGHT and START/END rules are added so placement
        // holds with either rule set.
        LayoutParams layoutParam =
            (LayoutParams) portraitBannerAdLogoLinearLayout.getLayoutParams();
        layoutParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        layoutParam.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);

        layoutParam = (LayoutParams) portraitCloseBannerImageView.getLayoutParams();
        layoutParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        layoutParam.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);
      } else {
        LayoutParams layoutParam =
            (LayoutParams) portraitBannerAdLogoLinearLayout.getLayoutParams();
        layoutParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        layoutParam.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);

        layoutParam = (LayoutParams) portraitCloseBannerImageView.getLayoutParams();
        layoutParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        layoutParam.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
      }
      // The layout params were changed in place, which does not by itself trigger a new layout
      // pass.
      portraitBannerAdLogoLinearLayout.requestLayout();
      portraitCloseBannerImageView.requestLayout();

    } else {
      useAlone = false;
      providePresenter(downloadPresenter);
      // In shared mode there is no close button, and the useAlone checks below suppress every
      // listener callback.
      portraitCloseBannerImageView.setVisibility(GONE);
    }
    this.adInfo = adInfo;
    this.bannerInteractionListener = bannerInteractionListener;

    TextView portraitTitleTextView = findViewById(R.id.portraitTitleTextView);
    portraitTitleTextView.setText(adInfo.materialInfo.title);
    TextView portraitDescriptionTextView = findViewById(R.id.portraitDescriptionTextView);
    portraitDescriptionTextView.setText(adInfo.materialInfo.description);
    ImageView portraitIconImageView = findViewById(R.id.portraitIconImageView);
    // Loading with the application context keeps the Glide request from being bound to the
    // activity's lifecycle.
    Glide.with(activity.getApplicationContext())
        .load(adInfo.materialInfo.iconUrl)
        .into(portraitIconImageView);

    // Sets the first button state before any click handler exists, using the presenter chosen
    // above.
    updateInteractionLayout();
    portraitAdsRelativeLayout.setOnClickListener(new OnClickListener() {
      @Override public void onClick(View v) {
        // Tapping the ad body uses viewInteractionInfo, which is separate from the button's
        // btnInteractionInfo.
        InteractionHandler.handleInteraction(activity, adInfo.viewInteractionInfo);
        if (bannerInteractionListener != null && useAlone) {
          bannerInteractionListener.onAdClick();
        }
      }
    });

    portraitInteractionTextView.setOnClickListener(new OnClickListener() {
      @Override public void onClick(View v) {
        // The click URL is tracked for button taps in both modes, before the interaction is
        // handled.
        AdTracker.getInstance().track(adInfo.clickUrl);
        InteractionInfo btnInteraction = adInfo.btnInteractionInfo;
        // interactionType 1 is the app download path; every other type is passed to
        // InteractionHandler.
        if (btnInteraction.interactionType == 1) {
          // 未在下载中且APP已安装时，直接打开
          DownloadPresenter.DownloadState state = PortraitBannerView.this.downloadPresenter.getDownloadState();
          // An installed app is opened only when no download is running; with state STARTED the
          // tap falls through to the install/download branch even if the app is installed.
          if (state != DownloadPresenter.DownloadState.STARTED
              && PackageUtils.isAppInstalled(activity, PortraitBannerView.this.adInfo.materialInfo.packageName)) {
            // 直接打开
            boolean launchAppSuc = PackageUtils.launchApp(activity, PortraitBannerView.this.adInfo.materialInfo.packageName);
            if (!launchAppSuc) {
              TapADLogger.d("PortraitBannerView 打开异常");
            }
          } else {
            // 下载、安装
            if (state == DownloadPresenter.DownloadState.DEFAULT || state == DownloadPresenter.DownloadState.ERROR) {
              // DEFAULT or ERROR starts a retry; the layout refresh here still reflects the old
              // state, and later presenter callbacks update it.
              updateInteractionLayout();
              PortraitBannerView.this.downloadPresenter.execute(
                  new DownloadPresenter.RetryAction(PortraitBannerView.this.adInfo));
            } else {
              // Any other state picks by file presence: state STARTED with no APK on disk queues a
              // DownloadAction, an existing APK queues an InstallAction.
              File file = ApkFiles.getApkFile(getContext(), adInfo);
              if (file.exists()) {
                PortraitBannerView.this.downloadPresenter.execute(
                    new DownloadPresenter.InstallAction(PortraitBannerView.this.adInfo));
              } else {
                PortraitBannerView.this.downloadPresenter.execute(
                    new DownloadPresenter.DownloadAction(PortraitBannerView.this.adInfo));
              }
            }
          }
          if (bannerInteractionListener != null && useAlone) {
            bannerInteractionListener.onDownloadClick();
          }
        } else {
          InteractionHandler.handleInteraction(activity, btnInteraction);
        }
      }
    });

    // A score of zero or below hides the whole score row.
    portraitScoreLinearLayout.setVisibility(adInfo.score > 0 ? VISIBLE : GONE);
    if (adInfo.score > 0) {
      try {
        // The pattern gives one decimal with no forced leading zero: 4.25 shows as "4.2"
        // (half-even rounding) and 0.5 as ".5".
        DecimalFormat decimalFormat=new DecimalFormat("#.0");
        String realScore = decimalFormat.format(adInfo.score);
        portraitRealScoreTextView.setText(realScore);
      } catch (Exception e) {
        // ignored
      }
    }

    portraitCloseBannerImageView.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // Removal leads to onDetachedFromWindow, so the presenter receives DetachAction before
        // onAdClose fires.
        tryToRemoveSelf();
        if (bannerInteractionListener != null && useAlone) {
          bannerInteractionListener.onAdClose();
        }
      }
    });
    portraitPrivacyTextView.setOnClickListener(new OnClickListener() {
      @Override public void onClick(View v) {
        // 隐私协议
        InteractionHandler.openPrivacyLink(activity, adInfo.privacyLink);
      }
    });

    // 权限
    portraitPermissionTextView.setOnClickListener(new OnClickListener() {
      @Override public void onClick(View v) {
        InteractionHandler.showPermissions(activity, adInfo.permissionCollections);
      }
    });
    // 应用版本
    String version = adInfo.projectVersion;
    // The version is inserted into a format resource string; null or empty clears the text so a
    // re-rendered view shows nothing stale.
    if (version != null && version.length() > 0) {
      String version_str = getResources().getString(R.string.tapad_ad_version_title);
      version_str = String.format(version_str, adInfo.projectVersion);
      portraitPrivacyVersionTextView.setText(version_str);
    } else {
      portraitPrivacyVersionTextView.setText("");
    }
    // 应用供体
    String supplier = adInfo.projectSupplier;
    // As with the version, an empty supplier clears the field rather than keeping an earlier
    // value.
    if (supplier != null && supplier.length() > 0) {
      portraitSupplierTextView.setText(adInfo.projectSupplier);
    } else {
      portraitSupplierTextView.setText("");
    }

    // 信息流广告不显示Logo
    if (TextUtils.equals(adType, AdType.NativeFeedAd.name())) {
      // adType comes from setType, which therefore has to be called before render for feed ads to
      // lose the logo.
      portraitBannerAdLogoTextView.setVisibility(View.GONE);
      portraitBannerAdLogoImageView.setVisibility(View.GONE);
      portraitBannerAdLogoLinearLayout.setVisibility(View.GONE);
    } else {
      // logoStatus 为 1 时显示 logo
      portraitBannerAdLogoImageView.setVisibility(adInfo.logoInfo.logoStatus != 1 ? GONE : VISIBLE);
      String logo_str = getResources().getString(R.string.tapad_str_ads);
      String logoTitle = adInfo.logoInfo.logoTitle;
      // A custom title is used only when it has 1 to 4 characters: "AD" is shown, while a
      // 9-character title falls back to the default resource string.
      if (logoTitle != null && logoTitle.length() > 0 && adInfo.logoInfo.logoTitle.length() < 5) {
        logo_str = adInfo.logoInfo.logoTitle;
      }
      portraitBannerAdLogoTextView.setText(logo_str);
    }
  }

  /**
   * Read only during render, so it takes effect for the next render call.
   */
  public void setType(String type) {
    adType = type;
  }

  /**
   * For download-type buttons the app's install state comes first: installed shows a light "open"
   * button, otherwise the presenter's state picks between download label, progress bar and install
   * label. Other types only change the label.
   */
  public void updateInteractionLayout() {
    if (adInfo.btnInteractionInfo.interactionType == 1) {
      if (PackageUtils.isAppInstalled(getContext(), adInfo.materialInfo.packageName)) {
        portraitInteractionTextView.setText(R.string.tapad_banner_open);
        portraitInteractionTextView.setBackgroundResource(
            R.drawable.tapad_bg_reward_button_light_green_corner20dp);
        portraitInteractionTextView.setTextColor(
            getResources().getColor(R.color.tapad_color_green));
        portraitDownloadFrameLayout.setVisibility(View.GONE);
        portraitInteractionTextView.setVisibility(View.VISIBLE);
      } else {
        portraitInteractionTextView.setBackgroundResource(
            R.drawable.tapad_bg_reward_button_green_corner20dp);
        portraitInteractionTextView.setTextColor(
            getResources().getColor(android.R.color.white));

        // Requires a presenter, which is why this method can only run after render has set one.
        DownloadPresenter.DownloadState downloadState = downloadPresenter.getDownloadState();
        int progress = downloadPresenter.getProgress();

        if (downloadState == DownloadPresenter.DownloadState.DEFAULT || downloadState == DownloadPresenter.DownloadState.ERROR) {
          portraitInteractionTextView.setText(R.string.tapad_banner_download);
          portraitDownloadFrameLayout.setVisibility(View.GONE);
          portraitInteractionTextView.setVisibility(View.VISIBLE);
        } else {
          if (downloadState == DownloadPresenter.DownloadState.STARTED) {
            portraitDownloadFrameLayout.setVisibility(View.VISIBLE);
            // Progress 3 is shown as 10, so a just-started download still shows a visible bar.
            progress = Math.max(progress, MIN_PROGRESS);
            portraitDownloadProgressBar.setProgress(progress);
            portraitInteractionTextView.setVisibility(View.GONE);
          } else {
            // Any state other than DEFAULT, ERROR or STARTED shows the install label with the bar
            // hidden.
            portraitDownloadFrameLayout.setVisibility(View.GONE);
            portraitInteractionTextView.setVisibility(View.VISIBLE);
            portraitInteractionTextView.setText(R.string.tapad_banner_install);
          }
        }
      }
    } else {
      // Visibility of the button and progress frame is left untouched here; only the label
      // changes, falling back to the "open" string when btnName is empty.
      String btn_name = adInfo.btnName;
      if (btn_name != null && btn_name.length() > 0) {
        portraitInteractionTextView.setText(adInfo.btnName);
      } else {
        portraitInteractionTextView.setText(R.string.tapad_banner_open);
      }
    }
  }
}
