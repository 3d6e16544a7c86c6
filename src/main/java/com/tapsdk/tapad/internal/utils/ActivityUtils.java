/*
 * Finds the Activity behind any Context, and tells whether an Activity can still be used.
 */
package com.tapsdk.tapad.internal.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

public class ActivityUtils {

    /**
     * The Activity behind context, unwrapping ContextWrappers, or null when there is none.
     */
    public static Activity getActivity(Context context) {
        // Stops at the first context that is no wrapper; an application context unwraps to its
        // non-wrapper base and yields null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public static boolean isActivityInvalid(Activity activity) {
        // True for null, finishing or destroyed activities.
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }
}
