package com.tapsdk.tapad.internal.ui.views.splash;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.tapsdk.tapad.R;
import com.tapsdk.tapad.TapSplashAd;
import com.tapsdk.tapad.internal.interaction.InteractionHandler;
import com.tapsdk.tapad.internal.tracker.AdTracker;
import com.tapsdk.tapad.model.entities.AdInfo;

/**
 * What the portrait and landscape splash views share: a view filling its parent that shows the
 * ad's first image and a skip control counting down. Each subclass gives its own layout, which
 * holds an ImageView splashImageView and a TextView splashSkipTextView.
 */
public abstract class BaseSplashView extends FrameLayout {

    private static final int COUNTDOWN_SECONDS = 5;

    private final Activity activity;
    private final ImageView splashImageView;
    private final TextView splashSkipTextView;

    private AdInfo adInfo;
    private TapSplashAd.AdInteractionListener listener;
    private int secondsLeft;

    /**
     * Ticks once a second. At zero it stops and reports the time over.
     */
    private final Runnable countdown = new Runnable() {
        @Override
        public void run() {
            secondsLeft--;
            if (secondsLeft > 0) {
                updateSkipText();
                postDelayed(this, 1000);
            } else if (listener != null) {
                listener.onAdTimeOver();
            }
        }
    };

    BaseSplashView(Activity activity, int layoutId) {
        super(activity);
        this.activity = activity;
        setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        View root = inflate(activity, layoutId, this);
        splashImageView = root.findViewById(R.id.splashImageView);
        splashSkipTextView = root.findViewById(R.id.splashSkipTextView);
    }

    /**
     * Must run before the view is attached, since attaching reads adInfo and listener.
     */
    public void config(final AdInfo adInfo, final TapSplashAd.AdInteractionListener listener) {
        this.adInfo = adInfo;
        this.listener = listener;
        Glide.with(activity).load(adInfo.materialInfo.imageInfoList.get(0).imageUrl).into(splashImageView);

        splashImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdTracker.getInstance().track(adInfo.clickUrl);
                InteractionHandler.handleInteraction(activity, adInfo.viewInteractionInfo);
                if (listener != null) listener.onAdClick();
            }
        });

        // Skipping stops the countdown, so no time over follows it.
        splashSkipTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeCallbacks(countdown);
                if (listener != null) listener.onAdSkip();
            }
        });
    }

    /**
     * Each attach counts as a show: the exposure is tracked and the countdown starts afresh.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        AdTracker.getInstance().track(adInfo.exportUrl);
        if (listener != null) listener.onAdShow();
        secondsLeft = COUNTDOWN_SECONDS;
        updateSkipText();
        postDelayed(countdown, 1000);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(countdown);
        super.onDetachedFromWindow();
    }

    private void updateSkipText() {
        splashSkipTextView.setText(getResources().getString(R.string.tapad_splash_skip, secondsLeft));
    }
}
