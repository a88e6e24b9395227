package com.velnerix.widget.swipemenulistview;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The buttons revealed behind one row of XSwipeMenuListView. One menu is made per row view type.
 */
public class SwipeMenu {

    private final Context mContext;
    private final List<SwipeMenuItem> mItems = new ArrayList<SwipeMenuItem>();
    private int mViewType;

    public SwipeMenu(Context context) {
        mContext = context;
    }

    public void addMenuItem(SwipeMenuItem item) {
        mItems.add(item);
    }

    public int getViewType() {
        return mViewType;
    }

    public void setViewType(int viewType) {
        mViewType = viewType;
    }

    /**
     * Builds the row of buttons, one child per item in the order added.
     */
    public LinearLayout createView() {
        LinearLayout layout = new LinearLayout(mContext);
        for (SwipeMenuItem item : mItems) {
            TextView button = new TextView(mContext);
            button.setGravity(Gravity.CENTER);
            button.setBackground(item.mBackground);
            button.setText(item.mTitle);
            button.setTextColor(item.mTitleColor);
            button.setTextSize(item.mTitleSize);
            layout.addView(button, new LinearLayout.LayoutParams(item.mWidth, LinearLayout.LayoutParams.MATCH_PARENT));
        }
        return layout;
    }
}
