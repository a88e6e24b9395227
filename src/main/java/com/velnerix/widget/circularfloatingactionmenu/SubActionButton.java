package com.velnerix.widget.circularfloatingactionmenu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Small round button of a FloatingActionMenu, showing one content view (an icon or a word).
 */
public class SubActionButton extends FrameLayout {

    private final View mContentView;

    private SubActionButton(Context context, Drawable background, View contentView) {
        super(context);
        int size = FloatingActionButton.dp(context, 44);
        setLayoutParams(new LayoutParams(size, size));
        setBackground(background);
        mContentView = contentView;
        addView(contentView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /**
     * Selects the content view, for icons whose look depends on the selected state.
     */
    public void setIconSelected(boolean selected) {
        mContentView.setSelected(selected);
    }

    public static class Builder {
        private final Context mContext;
        private Drawable mBackground;
        private View mContentView;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setBackgroundDrawable(Drawable background) {
            mBackground = background;
            return this;
        }

        public Builder setContentView(View contentView) {
            mContentView = contentView;
            return this;
        }

        public SubActionButton build() {
            // Each button gets its own copy, since one drawable cannot keep the states of several views.
            Drawable background = mBackground == null || mBackground.getConstantState() == null
                    ? mBackground : mBackground.getConstantState().newDrawable();
            return new SubActionButton(mContext, background, mContentView);
        }
    }
}
