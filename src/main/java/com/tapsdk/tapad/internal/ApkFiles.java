package com.tapsdk.tapad.internal;

import android.content.Context;

import com.tapsdk.tapad.model.entities.AdInfo;

import java.io.File;

public class ApkFiles {

    /**
     * One file per package name, in the app's own storage.
     */
    public static File getApkFile(Context context, AdInfo adInfo) {
        return new File(new File(context.getFilesDir(), "tapad_apk"), adInfo.materialInfo.packageName + ".apk");
    }
}
