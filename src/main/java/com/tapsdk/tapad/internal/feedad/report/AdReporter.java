package com.tapsdk.tapad.internal.feedad.report;

import android.content.Context;

import com.tapsdk.tapad.internal.tracker.AdTracker;
import com.tapsdk.tapad.model.entities.AdInfo;

/**
 * Reports what users do with feed ads. Hits go through AdTracker, which needs no context.
 */
public class AdReporter {

    public AdReporter(Context context) {
    }

    public void reportClick(AdInfo adInfo) {
        AdTracker.getInstance().track(adInfo.clickUrl);
    }
}
