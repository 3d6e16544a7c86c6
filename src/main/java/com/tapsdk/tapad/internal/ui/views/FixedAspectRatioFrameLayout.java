/*
 * A frame layout that measures itself at the largest size with its width:height ratio that fits in
 * the space offered by the parent, then measures its children at that exact size. The ratio comes
 * from XML attributes, with defaults of 4:3, and resetExpectedSize can replace it later.
 */
package com.tapsdk.tapad.internal.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Keep;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.tapsdk.tapad.R;
import com.tapsdk.tapad.internal.utils.TapADLogger;

@Keep
public class FixedAspectRatioFrameLayout extends FrameLayout {

    private int mAspectRatioWidth;
    private int mAspectRatioHeight;

    public FixedAspectRatioFrameLayout(Context context) {
        this(context, null);
    }

    public FixedAspectRatioFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public FixedAspectRatioFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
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

        int w = originalWidth;
        // Tries the full width first and shrinks the width only when the height would overflow.
        // For example, 16:9 in an offered 1080x500 gives 9 * 1080 / 16 = 607 > 500, so the result
        // is h = 500 and w = 500 * 16 / 9 = 888.
        int h = mAspectRatioHeight * originalWidth / mAspectRatioWidth;
        if (h > originalHeight) {
            h = originalHeight;
            w = originalHeight * mAspectRatioWidth / mAspectRatioHeight;
        }

        super.onMeasure(
            MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY)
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
