/*
 * Inflates a tip layout into itself and starts invisible. setText shows the given text and sets
 * the top margin from y. inflate attaches the layout to this view and returns it, so root is this
 * view, and its layout params must be RelativeLayout.LayoutParams. The margin is the truncated int
 * value of y.
 */
package com.velnerix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnerix.huangfeng.R;

public class CustomQuickSideBarTipsView extends RelativeLayout{
    private View root;

    private TextView mTipsView;

    public CustomQuickSideBarTipsView(Context context) {
        super(context);
        init(context);
    }

    public CustomQuickSideBarTipsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CustomQuickSideBarTipsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        root = inflate(context, R.layout.view_contact_qsb_tip, this);
        mTipsView = (TextView) root.findViewById(R.id.tv_tip);
        setVisibility(View.INVISIBLE);
    }

    public void setText(String text, int section, float y) {
        mTipsView.setText(text);

        //评估y轴
        LayoutParams layoutParams = (LayoutParams) root.getLayoutParams();
        layoutParams.topMargin = (int) y;

    }
}
