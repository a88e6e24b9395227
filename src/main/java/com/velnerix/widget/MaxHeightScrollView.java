/*
 * Caps the measured height at mMaxHeight by rewriting the height spec before the normal measure.
 */
package com.velnerix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that grows with its content up to a maximum height, then scrolls.
 */
public class MaxHeightScrollView extends ScrollView {

    private int mMaxHeight;

    public MaxHeightScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * In pixels; 0 means no limit.
     */
    public void setMaxHeight(int maxHeight) {
        mMaxHeight = maxHeight;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mMaxHeight > 0) {
            int mode = MeasureSpec.getMode(heightMeasureSpec);
            // An unbounded parent becomes AT_MOST the cap, so short content stays short. A bounded
            // spec larger than the cap keeps its mode with the cap as its size; for example,
            // EXACTLY 2000 with a cap of 800 becomes EXACTLY 800.
            if (mode == MeasureSpec.UNSPECIFIED) {
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(mMaxHeight, MeasureSpec.AT_MOST);
            } else if (MeasureSpec.getSize(heightMeasureSpec) > mMaxHeight) {
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(mMaxHeight, mode);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
