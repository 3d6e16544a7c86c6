/*
 * Splash ad that builds its view lazily for the ad's orientation, keeps that view until dispose(),
 * and can add it on top of an activity's content.
 */
package com.tapsdk.tapad;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tapsdk.tapad.internal.ui.views.splash.LandscapeSplashView;
import com.tapsdk.tapad.internal.ui.views.splash.PortraitSplashView;
import com.tapsdk.tapad.model.entities.AdInfo;

class SplashAdImpl implements TapSplashAd {
    final AdInfo info;
    final SplashLoadConsumer consumer;
    /**
     * Passed into the view when the view is built, so it must be set before getSplashView() or
     * show(); a later change does not reach an existing view.
     */
    private AdInteractionListener listener;
    private View splashView;

    SplashAdImpl(SplashLoadConsumer splashLoadConsumer, AdInfo data) {
        this.consumer = splashLoadConsumer;
        this.info = data;
    }

    @Override
    public void dispose() {
        // Detaches the view from whatever parent holds it, so dispose() also covers a view the app
        // added itself.
        if (splashView != null && splashView.getParent() != null) {
            ((ViewGroup) splashView.getParent()).removeView(splashView);
        }
        splashView = null;
        listener = null;
    }

    @Override
    public long getExpirationTimestamp() {
        return info.expireTime;
    }

    @Override
    public View getSplashView(Activity activity) {
        // Repeated calls return the same view until dispose() clears it.
        if (splashView != null) return splashView;
        if (info.orientation == 1) {
            LandscapeSplashView landscapeSplashView = new LandscapeSplashView(activity);
            landscapeSplashView.config(info, listener);
            splashView = landscapeSplashView;
        } else {
            // portrait
            PortraitSplashView portraitSplashView = new PortraitSplashView(activity);
            // Only the portrait view is sized from the request's accepted express width and
            // height; the landscape view gets no such hint.
            portraitSplashView.resetExpectedAspectRatio(consumer.request.expressViewAcceptedWidth, consumer.request.expressViewAcceptedHeight);
            portraitSplashView.config(info, listener);
            splashView = portraitSplashView;
        }
        return splashView;
    }

    @Override
    public void setSplashInteractionListener(AdInteractionListener adInteractionListener) {
        listener = adInteractionListener;
    }

    @Override
    public void show(Activity activity) {
        // Android throws when a view that already has a parent is added again, so call show() only
        // once per view, with dispose() in between.
        splashView = getSplashView(activity);
        ((FrameLayout) activity.getWindow().getDecorView().findViewById(android.R.id.content)).addView(splashView);
    }

}
