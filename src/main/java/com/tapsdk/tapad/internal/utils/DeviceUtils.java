/*
 * Matches Build.MANUFACTURER, lower-cased, against two fixed lists of maker names.
 */
package com.tapsdk.tapad.internal.utils;

import android.os.Build;

import java.util.Arrays;
import java.util.List;

/**
 * Tells the ROMs whose notifications need the standard progress layout.
 */
public class DeviceUtils {
    private static final List<String> LIMITED_NOTIFICATION_MAKERS = Arrays.asList("xiaomi", "vivo");
    private static final List<String> NOTIFICATION_STYLE_MAKERS = Arrays.asList("huawei", "honor", "oppo");

    public static boolean isLimitedNotificationRom() {
        return isMaker(LIMITED_NOTIFICATION_MAKERS);
    }

    public static boolean isNotificationStyleRom() {
        return isMaker(NOTIFICATION_STYLE_MAKERS);
    }

    private static boolean isMaker(List<String> makers) {
        // A null maker never matches. Otherwise the whole lower-cased name must equal a list
        // entry: "Xiaomi" matches, but "Xiaomi Inc" would not.
        return Build.MANUFACTURER != null && makers.contains(Build.MANUFACTURER.toLowerCase());
    }
}
