package com.tapsdk.tapad.internal.interaction;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.tapsdk.tapad.R;
import com.tapsdk.tapad.internal.utils.TapADLogger;
import com.tapsdk.tapad.model.entities.InteractionInfo;

import java.util.List;

/**
 * What the views' taps on an ad do, other than the app download.
 */
public class InteractionHandler {

    /**
     * Opens the interaction's URI, a web page or a deep link; does nothing when it has none.
     */
    public static void handleInteraction(Activity activity, InteractionInfo interactionInfo) {
        if (interactionInfo == null || TextUtils.isEmpty(interactionInfo.uri)) {
            return;
        }
        openUri(activity, interactionInfo.uri);
    }

    public static void openPrivacyLink(Activity activity, String privacyLink) {
        if (TextUtils.isEmpty(privacyLink)) {
            return;
        }
        openUri(activity, privacyLink);
    }

    /**
     * Lists the permissions the advertised app asks for in a dialog.
     */
    public static void showPermissions(Activity activity, List<String> permissionCollections) {
        String[] permissions = permissionCollections == null ? new String[0] : permissionCollections.toArray(new String[0]);
        new AlertDialog.Builder(activity)
            .setTitle(R.string.tapad_str_permissions)
            .setItems(permissions, null)
            .setPositiveButton(android.R.string.ok, null)
            .show();
    }

    private static void openUri(Activity activity, String uri) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        } catch (ActivityNotFoundException e) {
            TapADLogger.d("no activity for " + uri);
        }
    }
}
