/*
 * Shows one ad as a banner in a dialog whose window sits at the top of the screen, spans its full
 * width and is pushed down to the top of a given rect. newInstance puts the ad into the argument
 * bundle, and setButtonRect adds the rect to that same bundle. The rect must therefore be set
 * after newInstance and before onCreateDialog reads it. onCreateView renders the banner inside a
 * FrameLayout, and any removal of a child from that frame dismisses the dialog. Every dismissal
 * ends in the optional DismissCallback.
 */
package com.tapsdk.tapad.internal.overlay.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.tapsdk.tapad.R;
import com.tapsdk.tapad.internal.AdType;
import com.tapsdk.tapad.internal.ui.views.banner.PortraitBannerView;
import com.tapsdk.tapad.model.entities.AdInfo;

/**
 * Floats a feed ad's banner over the screen at the rect of the button that asked for it.
 */
public class FloatingAdDialogFragment extends DialogFragment {
    /**
     * Keys in the argument bundle. The ad and the rect live there, so they survive the fragment
     * being recreated.
     */
    private static final String ARG_AD_INFO = "adInfo";
    private static final String ARG_BUTTON_RECT = "buttonRect";
    private DismissCallback dismissCallback;

    public static FloatingAdDialogFragment newInstance(AdInfo adInfo) {
        FloatingAdDialogFragment fragment = new FloatingAdDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_AD_INFO, adInfo);
        fragment.setArguments(args);
        return fragment;
    }

    public void setButtonRect(Rect buttonRect) {
        // Works only on a fragment made by newInstance, since only that sets the arguments this
        // writes into.
        getArguments().putParcelable(ARG_BUTTON_RECT, buttonRect);
    }

    public void setDismissCallback(DismissCallback dismissCallback) {
        this.dismissCallback = dismissCallback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_TITLE drops the dialog's title bar, and TapAd_Dialog supplies the theme.
        setStyle(STYLE_NO_TITLE, R.style.TapAd_Dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Rect buttonRect = getArguments().getParcelable(ARG_BUTTON_RECT);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // With TOP gravity, params.y is a pixel offset from the top edge; a rect whose top is 300
        // puts the banner's top 300 px down.
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        // Without a rect, y is left as the window already had it.
        if (buttonRect != null) params.y = buttonRect.top;
        window.setAttributes(params);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AdInfo adInfo = getArguments().getParcelable(ARG_AD_INFO);
        PortraitBannerView bannerView = new PortraitBannerView(getActivity());
        // As a feed ad's, the banner hides its logo.
        bannerView.setType(AdType.NativeFeedAd.name());
        bannerView.render(getActivity(), adInfo, null, null);
        FrameLayout frameLayout = new FrameLayout(getActivity());
        frameLayout.addView(bannerView);
        // The banner's close button takes it out of its parent; the dialog goes with it.
        frameLayout.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
                // dismissAllowingStateLoss still dismisses after the host's state was saved, where
                // a plain dismiss would throw.
                dismissAllowingStateLoss();
            }
        });
        return frameLayout;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // super.onDismiss runs first, so the fragment is already being removed when the callback
        // hears of it.
        if (dismissCallback != null) dismissCallback.onDismissed();
    }

    public interface DismissCallback {
        void onDismissed();
    }
}
