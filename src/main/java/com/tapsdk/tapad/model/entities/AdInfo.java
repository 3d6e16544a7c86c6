package com.tapsdk.tapad.model.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import java.util.List;

/**
 * One ad as the ad server sends it. It travels in intents and bundles as its JSON form.
 */
public class AdInfo implements Parcelable {
    public String trackId;
    /**
     * 1 is landscape; any other value is portrait.
     */
    public int orientation;
    /**
     * For interstitials, 0 is the full-screen card and other values the half-screen dialog.
     */
    public int adSpaceStyle;
    public long expireTime;
    public String exportUrl;
    public String clickUrl;
    public double score;
    public String btnName;
    public String privacyLink;
    public List<String> permissionCollections;
    public String projectVersion;
    public String projectSupplier;
    public MaterialInfo materialInfo;
    public LogoInfo logoInfo;
    public CloseButtonInfo closeButtonInfo;
    public InteractionInfo viewInteractionInfo;
    public InteractionInfo btnInteractionInfo;

    public static final Creator<AdInfo> CREATOR = new Creator<AdInfo>() {
        @Override
        public AdInfo createFromParcel(Parcel in) {
            return new Gson().fromJson(in.readString(), AdInfo.class);
        }

        @Override
        public AdInfo[] newArray(int size) {
            return new AdInfo[size];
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
