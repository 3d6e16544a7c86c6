package com.tapsdk.tapad.dialogs.factory;

import android.app.Activity;

import com.tapsdk.tapad.dialogs.core.TapDialogFragment;

/**
 * Hands out the builder for a kind of dialog. The only kind is 2, the dialog fragment.
 */
public class DialogFactory {
    public static final int TYPE_DIALOG_FRAGMENT = 2;

    private static final DialogFactory instance = new DialogFactory();

    public static DialogFactory getInstance() {
        return instance;
    }

    public TapDialogFragment.Builder create(Activity activity, int type) {
        if (type == TYPE_DIALOG_FRAGMENT) {
            return new TapDialogFragment.Builder(activity);
        }
        throw new IllegalArgumentException("unknown dialog type " + type);
    }
}
