package com.tapsdk.tapad.internal.ui.views.splash;

import android.app.Activity;

import com.tapsdk.tapad.R;
import com.tapsdk.tapad.internal.ui.views.PortraitSplashFixedAspectRatioFrameLayout;

/**
 * Splash view for portrait ads. Its image frame keeps the ratio of the request's accepted size.
 */
public class PortraitSplashView extends BaseSplashView {

    private final PortraitSplashFixedAspectRatioFrameLayout splashImageFrameLayout;

    public PortraitSplashView(Activity activity) {
        super(activity, R.layout.tapad_view_splash_portrait);
        splashImageFrameLayout = findViewById(R.id.splashImageFrameLayout);
    }

    public void resetExpectedAspectRatio(int width, int height) {
        splashImageFrameLayout.resetExpectedSize(width, height);
    }
}
