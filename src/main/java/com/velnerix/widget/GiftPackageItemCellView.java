/*
 * One cell that shows a gift's image and count, built from a layout resource. update hides the
 * cell for a null gift. Otherwise it loads the product image asynchronously, with a default logo,
 * and shows the count as formatted by CreditEngine.getCredit4Show.
 */
package com.velnerix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidex.widget.asyncimage.AsyncImageView;
import com.velnerix.bean.GiftBean;
import com.velnerix.engine.CreditEngine;
import com.velnerix.huangfeng.R;

public class GiftPackageItemCellView extends LinearLayout {
    private AsyncImageView iv_icon;
    private TextView tv_count;
    public GiftPackageItemCellView(Context context) {
        super(context);
        init(context);
    }

    public GiftPackageItemCellView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public GiftPackageItemCellView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // Clears any children before inflating, so the cell only ever holds the one inflated
        // layout.
        removeAllViews();
        setOrientation(HORIZONTAL);
        inflate(context, R.layout.view_gift_package_item_cell,this);
        iv_icon = (AsyncImageView) findViewById(R.id.iv_icon);
        tv_count = (TextView) findViewById(R.id.tv_count);
    }

    public void update(GiftBean gift) {
        if (gift == null) {
            // INVISIBLE rather than GONE keeps the cell's space, so an empty slot in a row still
            // takes up its share of the width.
            setVisibility(View.INVISIBLE);
        } else {
            setVisibility(View.VISIBLE);
            if (iv_icon != null) {
                iv_icon.setAsyncCacheImage(gift.product_image, com.velnerix.base.R.drawable.ic_default_logo);
            }
            if (tv_count != null) {
                tv_count.setText(CreditEngine.getCredit4Show(gift.num));
            }
        }
    }
}
