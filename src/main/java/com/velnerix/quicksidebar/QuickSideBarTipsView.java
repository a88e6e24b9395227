/*
 * Floating tip for a quick side bar: a RelativeLayout holding a single TextView that shows the
 * current label. The container starts invisible. Callers style the text through the setters and
 * move it vertically with setText, which sets the TextView's top margin.
 */
package com.velnerix.quicksidebar;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class QuickSideBarTipsView extends RelativeLayout {

    private TextView mTipsView;

    public QuickSideBarTipsView(Context context) {
        this(context, null);
    }

    public QuickSideBarTipsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QuickSideBarTipsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        //init the textview
        mTipsView = new TextView(context, attrs);
        mTipsView.setGravity(Gravity.CENTER);
        // TextView.setTextSize with a single argument takes scaled pixels, so 20 here is 20sp; the
        // setTextSize setter below forwards its int the same way.
        mTipsView.setTextSize(20);
        mTipsView.setTextColor(Color.BLACK);
        mTipsView.setAllCaps(true);
        setVisibility(View.INVISIBLE);
        addView(mTipsView);
    }

    public void setTextColor(int color) {
        mTipsView.setTextColor(color);
    }

    public void setTextSize(int sp) {
        mTipsView.setTextSize(sp);
    }

    public void setTextBackgroun(int res) {

        mTipsView.setBackgroundResource(res);

    }

    public void setTextGravity(int gravity) {
        mTipsView.setGravity(gravity);
    }

    public void setTextPadding(int left, int top, int right, int bottom) {
        mTipsView.setPadding(left, top, right, bottom);
    }

    /**
     * Edits the existing layout params object in place; new params are created only when the
     * TextView has none yet.
     */
    public void setTextWidthAndHeight(int width, int height) {
        ViewGroup.LayoutParams layoutParams = mTipsView.getLayoutParams();
        if (layoutParams != null) {
            layoutParams.width = width;
            layoutParams.height = height;
        } else {
            layoutParams = new ViewGroup.LayoutParams(width, height);
            mTipsView.setLayoutParams(layoutParams);
        }
    }

    public void setText(String text, int poistion, float y) {

        mTipsView.setText(text);

        RelativeLayout.LayoutParams layoutParams = (LayoutParams) mTipsView.getLayoutParams();
        // The float offset is cast to int, truncating toward zero, e.g. y = 123.8 gives a top
        // margin of 123.
        layoutParams.topMargin = (int) y;
        mTipsView.setLayoutParams(layoutParams);
    }

}
