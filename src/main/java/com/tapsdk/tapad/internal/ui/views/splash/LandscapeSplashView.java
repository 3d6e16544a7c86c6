package com.tapsdk.tapad.internal.ui.views.splash;

import android.app.Activity;

import com.tapsdk.tapad.R;

/**
 * Splash view for landscape ads. Its image frame keeps the ratio given in its layout.
 */
public class LandscapeSplashView extends BaseSplashView {

    public LandscapeSplashView(Activity activity) {
        super(activity, R.layout.tapad_view_splash_landscape);
    }
}
