/*
 * Asks PackageManager whether a package is installed, starts another app by its launcher intent,
 * and reads the host app's icon.
 */
package com.tapsdk.tapad.internal.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class PackageUtils {

    public static boolean isAppInstalled(Context context, String packageName) {
        // Null or empty names give false without any lookup.
        if (packageName == null || packageName.length() == 0) return false;
        try {
            // Flag 0 asks only for basic info; NameNotFoundException then means not installed.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Starts the package's launcher activity; false when it has none or cannot start.
     */
    public static boolean launchApp(Context context, String packageName) {
        try {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent == null) return false;
            // NEW_TASK lets a context that is not an Activity start the launcher activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            TapADLogger.d("launchApp fail " + e.getMessage());
            return false;
        }
    }

    /**
     * The host app's icon, or 0 when it has none.
     */
    public static int getIconResId(Context context) {
        return context.getApplicationInfo().icon;
    }
}
