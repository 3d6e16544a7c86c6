package com.tapsdk.tapad.internal.ui.views.banner;

import android.content.Context;
import android.support.annotation.Keep;
import android.util.AttributeSet;

/**
 * The strip under the portrait interstitial card's cover. It shows the same fields under the same
 * render contract as RightBannerView in the landscape card, so it is that view under this name.
 */
@Keep
public class BottomBannerView extends RightBannerView {

    public BottomBannerView(Context context) {
        super(context);
    }

    public BottomBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomBannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BottomBannerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
