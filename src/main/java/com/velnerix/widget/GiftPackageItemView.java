/*
 * A list row holding CELL_COUNT cells of equal width, 40 dp high. update fills the cells from left
 * to right from the first items of a list and hides the cells that have no item.
 */
package com.velnerix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import com.velnerix.bean.GiftBean;
import com.velnerix.huangfeng.R;
import com.velnerix.util.AndroidUtils;

import java.util.List;

public class GiftPackageItemView extends LinearLayout {
    private GiftPackageItemCellView[] cellViews;
    public static final int CELL_COUNT = 3;
    public GiftPackageItemView(Context context) {
        super(context);
        init(context);
    }

    public GiftPackageItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public GiftPackageItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        removeAllViews();
        setOrientation(HORIZONTAL);
        setBackgroundResource(R.drawable.bg_gift_package);
        cellViews = new GiftPackageItemCellView[CELL_COUNT];
        // Width 0 with weight 1 splits the row equally. The same params object is passed for all
        // three cells.
        LayoutParams cell_llp = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
        cell_llp.weight = 1.0f;
        for (int i = 0; i < CELL_COUNT; i++) {
            GiftPackageItemCellView cell = new GiftPackageItemCellView(context);
            addView(cell, cell_llp);
            cellViews[i] = cell;
        }
        // AbsListView.LayoutParams gives a fixed 40 dp height, so the row can be returned directly
        // as a list item.
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, AndroidUtils.dip2px(context, 40));
        setLayoutParams(lp);
    }

    /**
     * gifts must not be null. Only the first three items are shown: a list of two fills cells 0
     * and 1 and hides cell 2, and items beyond the third are ignored.
     */
    public void update(List<GiftBean> gifts) {
        for (int i = 0; i < CELL_COUNT; i++) {
            GiftBean gift = null;
            if (gifts.size() > i) {
                gift = gifts.get(i);
            }
            cellViews[i].update(gift);
        }
    }
}
