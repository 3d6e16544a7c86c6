/*
 * Reward video ad handed to the listener once its media fetch has finished. Showing it launches a
 * portrait or landscape stub activity, and that activity's events come back through a registered
 * RewardAdCallback to whichever listener this ad holds when each event arrives.
 */
package com.tapsdk.tapad;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tapsdk.tapad.internal.AdCallbackRegistry;
import com.tapsdk.tapad.internal.utils.TapADLogger;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.stub.activity.Stub_Standard_Landscape_Activity;
import com.tapsdk.tapad.stub.activity.Stub_Standard_Portrait_Activity;

class CachedRewardVideoAd implements TapRewardVideoAd {
    final AdInfo data;
    final RewardVideoLoadConsumer owner;
    /**
     * Integer.MIN_VALUE means no callback is registered, and dispose() unregisters only when the
     * value differs from it.
     */
    private int callbackId;
    RewardAdInteractionListener listener;

    CachedRewardVideoAd(RewardVideoLoadConsumer rewardVideoLoadConsumer, AdInfo data) {
        this.owner = rewardVideoLoadConsumer;
        this.data = data;
        callbackId = Integer.MIN_VALUE;
    }

    @Override
    public void dispose() {
        listener = null;
        if (callbackId != Integer.MIN_VALUE) {
            AdCallbackRegistry.unregister(callbackId);
        }
    }

    @Override
    public void setRewardAdInteractionListener(RewardAdInteractionListener rewardAdInteractionListener) {
        listener = rewardAdInteractionListener;
    }

    @Override
    public void showRewardVideoAd(Activity activity) {
        // Orientation 1 selects the landscape activity; every other value, including 0, selects
        // portrait.
        Intent intent = new Intent(activity, data.orientation != 1 ? Stub_Standard_Portrait_Activity.class : Stub_Standard_Landscape_Activity.class);
        RewardAdCallback rewardAdCallback = new RewardAdCallback(this);
        Bundle bundle = new Bundle();
        // The callback's hash code doubles as its registry id. In the rare case that it equals the
        // sentinel, nothing is registered and no c_id extra is sent.
        if (rewardAdCallback.hashCode() != Integer.MIN_VALUE) {
            callbackId = rewardAdCallback.hashCode();
            AdCallbackRegistry.register(callbackId, rewardAdCallback);
            TapADLogger.d("input callbackId:" + callbackId);
            bundle.putInt("c_id", callbackId);
        }

        bundle.putParcelable("data", data);
        bundle.putParcelable("request", owner.request);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }
}
