/*
 * A LinearLayout that reports each size change, with the new and old width and height, to an
 * optional listener before the superclass handles it.
 */
package com.velnerix.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MonitorSizeLayout extends LinearLayout {
    public MonitorSizeLayout(Context context) {
        super(context);
    }

    public MonitorSizeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MonitorSizeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MonitorSizeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Package-visible and possibly null; only the last listener set is kept.
     */
    SizeChangeListener sizeChangeListener;

    public void setSizeChangeListener(SizeChangeListener l) {
        this.sizeChangeListener = l;
    }

    /**
     * Receives the new size first, then the old one; on the first layout after being added, the
     * old values are 0.
     */
    public interface SizeChangeListener {
        void sizeChanged(int width, int height, int oldw, int oldh);
    }

    @Override
    public void onSizeChanged(int width, int height, int oldw, int oldh) {
        // With no listener set, size changes go only to the superclass.
        if (sizeChangeListener != null) {
            sizeChangeListener.sizeChanged(width, height, oldw, oldh);
        }
        super.onSizeChanged(width, height, oldw, oldh);
    }
}
