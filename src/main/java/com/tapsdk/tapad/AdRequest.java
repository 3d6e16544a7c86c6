package com.tapsdk.tapad;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

/**
 * What one load asks for. It travels in intents as its JSON form.
 */
public class AdRequest implements Parcelable {
    public long spaceId;
    /**
     * The size the host accepts; the portrait splash keeps this ratio.
     */
    public int expressViewAcceptedWidth;
    public int expressViewAcceptedHeight;
    /**
     * What a reward video grants when it has been watched.
     */
    public String rewardName;
    public int rewardAmount;

    public static final Creator<AdRequest> CREATOR = new Creator<AdRequest>() {
        @Override
        public AdRequest createFromParcel(Parcel in) {
            return new Gson().fromJson(in.readString(), AdRequest.class);
        }

        @Override
        public AdRequest[] newArray(int size) {
            return new AdRequest[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(new Gson().toJson(this));
    }
}
