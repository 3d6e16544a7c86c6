/*
 * Reward video ad handed to onRewardVideoAdLoad as soon as the ad data arrives, before its media
 * is fetched. It is shown the same way as CachedRewardVideoAd: a stub activity is launched, and
 * its events reach this wrapper's listener through a registered RewardVideoCallbackForwarder.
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

class RewardVideoAdWrapper implements TapRewardVideoAd {
    final AdInfo data;
    final RewardVideoMapper owner;
    /**
     * Holds Integer.MIN_VALUE until a show registers a forwarder. Each show overwrites it with the
     * newest forwarder's id, and that id is the one dispose() unregisters.
     */
    private int callbackId;
    TapRewardVideoAd.RewardAdInteractionListener listener;

    RewardVideoAdWrapper(RewardVideoMapper rewardVideoMapper, AdInfo data) {
        this.owner = rewardVideoMapper;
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
    public void setRewardAdInteractionListener(TapRewardVideoAd.RewardAdInteractionListener rewardAdInteractionListener) {
        listener = rewardAdInteractionListener;
    }

    @Override
    public void showRewardVideoAd(Activity activity) {
        // Orientation 1 selects the landscape activity; any other value selects portrait.
        Intent intent = new Intent(activity, data.orientation != 1 ? Stub_Standard_Portrait_Activity.class : Stub_Standard_Landscape_Activity.class);
        RewardVideoCallbackForwarder callbackForwarder = new RewardVideoCallbackForwarder(this);
        Bundle bundle = new Bundle();
        // The forwarder's hash code is its registry id. If it happens to equal the sentinel,
        // nothing is registered and no c_id extra is sent.
        if (callbackForwarder.hashCode() != Integer.MIN_VALUE) {
            callbackId = callbackForwarder.hashCode();
            AdCallbackRegistry.register(callbackId, callbackForwarder);
            TapADLogger.d("input callbackId:" + callbackId);
            bundle.putInt("c_id", callbackId);
        }

        bundle.putParcelable("data", data);
        bundle.putParcelable("request", owner.request);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }
}
