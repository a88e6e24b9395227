/*
 * Holds one button's settings, which SwipeMenu.createView reads straight from the package-private
 * fields.
 */
package com.velnerix.widget.swipemenulistview;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * One button of a SwipeMenu.
 */
public class SwipeMenuItem {

    private final Context mContext;
    Drawable mBackground;
    /**
     * Width in pixels, used for the button's layout width.
     */
    int mWidth;
    CharSequence mTitle;
    int mTitleColor;
    int mTitleSize;

    public SwipeMenuItem(Context context) {
        mContext = context;
    }

    public void setBackground(Drawable background) {
        mBackground = background;
    }

    public void setWidth(int width) {
        mWidth = width;
    }

    /**
     * The string is looked up when this is called, so later changes to the locale do not change
     * it.
     */
    public void setTitle(int resId) {
        mTitle = mContext.getString(resId);
    }

    public void setTitleColor(int color) {
        mTitleColor = color;
    }

    /**
     * Size in sp.
     */
    public void setTitleSize(int size) {
        mTitleSize = size;
    }
}
