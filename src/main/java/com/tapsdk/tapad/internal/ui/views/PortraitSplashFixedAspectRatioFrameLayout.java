/*
 * A frame layout that always takes the full offered width and derives its height from the
 * width:height ratio, then measures its children at that exact size. When the derived height is
 * too tall, the height is capped at the parent's height, but the width is not narrowed, so the
 * ratio is not kept in that case (unlike FixedAspectRatioFrameLayout). It reads the same styleable
 * attributes, with defaults of 4:3, and resetExpectedSize replaces the ratio and requests a new
 * layout.
 */
package com.tapsdk.tapad.internal.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Keep;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.tapsdk.tapad.R;
import com.tapsdk.tapad.internal.utils.TapADLogger;

/**
 * 仅针对竖屏开屏广告
 */
@Keep
public class PortraitSplashFixedAspectRatioFrameLayout extends FrameLayout {

    private int mAspectRatioWidth;
    private int mAspectRatioHeight;

    public PortraitSplashFixedAspectRatioFrameLayout(Context context) {
        this(context, null);
    }

    public PortraitSplashFixedAspectRatioFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public PortraitSplashFixedAspectRatioFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.tapad_FixedAspectRatioFrameLayout);
        // 4 and 3 apply when the attribute is absent.
        mAspectRatioWidth = arr.getInt(R.styleable.tapad_FixedAspectRatioFrameLayout_tapad_aspectRatioWidth, 4);
        mAspectRatioHeight = arr.getInt(R.styleable.tapad_FixedAspectRatioFrameLayout_tapad_aspectRatioHeight, 3);
        TapADLogger.d("aspect ratio:(" + mAspectRatioWidth + "," + mAspectRatioHeight + ")");
        arr.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int originalWidth = MeasureSpec.getSize(widthMeasureSpec);
        int originalHeight = MeasureSpec.getSize(heightMeasureSpec);

        // The height follows the width. For example, 9:16 at width 1080 gives 1920, which is kept
        // when the parent offers at least that much height; otherwise the parent's height is used.
        int targetHeight = mAspectRatioHeight * originalWidth / mAspectRatioWidth;
        // A target no larger than the ratio height itself is kept even when it exceeds the offered
        // height. For example, 9:16 at width 5 gives 16 * 5 / 9 = 8, which is kept even if the
        // parent offers a height of 0.
        targetHeight = targetHeight <= originalHeight || targetHeight <= mAspectRatioHeight ?
            targetHeight : originalHeight;

        super.onMeasure(
            MeasureSpec.makeMeasureSpec(originalWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(targetHeight, MeasureSpec.EXACTLY)
        );
    }

    /**
     * requestLayout makes the next measure pass use the new ratio.
     */
    public void resetExpectedSize(int aspectRatioWidth, int aspectRatioHeight) {
        mAspectRatioWidth = aspectRatioWidth;
        mAspectRatioHeight = aspectRatioHeight;
        requestLayout();
    }

}
