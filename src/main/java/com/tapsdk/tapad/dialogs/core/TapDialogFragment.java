package com.tapsdk.tapad.dialogs.core;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.graphics.Outline;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.tapsdk.tapad.internal.utils.ActivityUtils;
import com.tapsdk.tapad.model.entities.AdInfo;

import java.lang.ref.WeakReference;

/**
 * Shows a content view with an optional header view above it and a close or skip view over its
 * top right corner, in a dialog sized, rounded, dimmed, animated and placed as its Builder was
 * told. Sizes given to the Builder are in dp. A tap on the close or skip view dismisses it and
 * calls OnCloseListener. The views and listeners live only in this instance, so one restored
 * with its activity has no content and closes itself.
 */
public class TapDialogFragment extends DialogFragment {

    public interface OnShowListener {
        void onShow(TapDialogFragment dialog);
    }

    public interface OnCloseListener {
        void onClose();
    }

    public interface OnErrorListener {
        void onError(String errorMessage);
    }

    private WeakReference<Activity> activityRef;
    private FragmentManager fragmentManager;
    private String fragmentTag;
    private View contentView;
    private View headerView;
    private View closeView;
    private View skipView;
    private int skipWidth;
    private int skipHeight;
    private int skipMarginTop;
    private int skipMarginRight;
    /**
     * A percent of the screen wins over a size in dp; with neither the dialog wraps its content.
     */
    private int width;
    private int height;
    private float widthPercent;
    private float heightPercent;
    private int cornerRadius;
    /**
     * Below 0 keeps the theme's dim.
     */
    private float dimAmount = -1f;
    private int animationStyle;
    private boolean canceledOnTouchOutside = true;
    private int gravity = Gravity.CENTER;
    private OnShowListener onShowListener;
    private OnCloseListener onCloseListener;
    private OnErrorListener onErrorListener;

    /**
     * Shows the dialog with the fragment manager and tag the Builder was given, or reports
     * onError when the activity is finishing or gone.
     */
    public void show() {
        if (ActivityUtils.isActivityInvalid(activityRef.get())) {
            if (onErrorListener != null) onErrorListener.onError("activity is finishing or gone");
            return;
        }
        show(fragmentManager, fragmentTag);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                if (onShowListener != null) onShowListener.onShow(TapDialogFragment.this);
            }
        });
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (contentView == null) {
            setShowsDialog(false);
            dismiss();
            return null;
        }
        LinearLayout column = new LinearLayout(getActivity());
        column.setOrientation(LinearLayout.VERTICAL);
        if (headerView != null) {
            column.addView(headerView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        column.addView(contentView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        FrameLayout root = new FrameLayout(getActivity());
        root.addView(column, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        View.OnClickListener closeClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (onCloseListener != null) onCloseListener.onClose();
            }
        };
        if (closeView != null) {
            closeView.setOnClickListener(closeClick);
            root.addView(closeView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        }
        if (skipView != null) {
            skipView.setOnClickListener(closeClick);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dp(skipWidth), dp(skipHeight), Gravity.TOP | Gravity.END);
            lp.topMargin = dp(skipMarginTop);
            lp.rightMargin = dp(skipMarginRight);
            root.addView(skipView, lp);
        }

        final int radius = dp(cornerRadius);
        root.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
            }
        });
        root.setClipToOutline(true);
        return root;
    }

    @Override
    public void onStart() {
        // The window exists once onCreateDialog has run; it is set up before super shows it.
        Window window = getDialog().getWindow();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        window.setLayout(size(widthPercent, width, metrics.widthPixels), size(heightPercent, height, metrics.heightPixels));
        window.setGravity(gravity);
        if (dimAmount >= 0) window.setDimAmount(dimAmount);
        if (animationStyle != 0) window.setWindowAnimations(animationStyle);
        super.onStart();
    }

    private int size(float percent, int sizeDp, int screenPixels) {
        if (percent > 0) return (int) (screenPixels * percent);
        if (sizeDp > 0) return dp(sizeDp);
        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Sets up a new TapDialogFragment step by step; build() hands it over.
     */
    public static class Builder {
        private final TapDialogFragment dialog = new TapDialogFragment();
        private int theme;

        public Builder(Activity activity) {
            dialog.activityRef = new WeakReference<>(activity);
        }

        public Builder setContentView(View contentView) {
            dialog.contentView = contentView;
            return this;
        }

        /**
         * The ad travels in the arguments, as it does in the stub activities' intents.
         */
        public Builder setAdInfo(AdInfo adInfo) {
            Bundle arguments = new Bundle();
            arguments.putParcelable("data", adInfo);
            dialog.setArguments(arguments);
            return this;
        }

        public Builder setFragmentManager(FragmentManager fragmentManager, String tag) {
            dialog.fragmentManager = fragmentManager;
            dialog.fragmentTag = tag;
            return this;
        }

        public Builder setWidth(int widthDp) {
            dialog.width = widthDp;
            return this;
        }

        public Builder setHeight(int heightDp) {
            dialog.height = heightDp;
            return this;
        }

        /**
         * A fraction of the screen width, 1f for all of it.
         */
        public Builder setWidthPercent(float widthPercent) {
            dialog.widthPercent = widthPercent;
            return this;
        }

        public Builder setHeightPercent(float heightPercent) {
            dialog.heightPercent = heightPercent;
            return this;
        }

        public Builder setCornerRadius(int cornerRadiusDp) {
            dialog.cornerRadius = cornerRadiusDp;
            return this;
        }

        public Builder setDimAmount(float dimAmount) {
            dialog.dimAmount = dimAmount;
            return this;
        }

        public Builder setTheme(int theme) {
            this.theme = theme;
            return this;
        }

        public Builder setAnimationStyle(int animationStyle) {
            dialog.animationStyle = animationStyle;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            dialog.setCancelable(cancelable);
            return this;
        }

        public Builder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
            dialog.canceledOnTouchOutside = canceledOnTouchOutside;
            return this;
        }

        public Builder setGravity(int gravity) {
            dialog.gravity = gravity;
            return this;
        }

        public Builder setHeaderView(View headerView) {
            dialog.headerView = headerView;
            return this;
        }

        public Builder setCloseView(View closeView) {
            dialog.closeView = closeView;
            return this;
        }

        /**
         * Size and margins in dp; the skip view sits that far from the top right corner.
         */
        public Builder setSkipView(View skipView, int width, int height, int marginTop, int marginRight) {
            dialog.skipView = skipView;
            dialog.skipWidth = width;
            dialog.skipHeight = height;
            dialog.skipMarginTop = marginTop;
            dialog.skipMarginRight = marginRight;
            return this;
        }

        public Builder setOnShowListener(OnShowListener onShowListener) {
            dialog.onShowListener = onShowListener;
            return this;
        }

        public Builder setOnCloseListener(OnCloseListener onCloseListener) {
            dialog.onCloseListener = onCloseListener;
            return this;
        }

        public Builder setOnErrorListener(OnErrorListener onErrorListener) {
            dialog.onErrorListener = onErrorListener;
            return this;
        }

        public TapDialogFragment build() {
            dialog.setStyle(DialogFragment.STYLE_NO_TITLE, theme);
            return dialog;
        }
    }
}
