/*
 * Row holder for a selectable gift in the send picker: an image, a price or a free label, and a
 * selection highlight on the image frame. It caches the bound bean and the selection flag, so a
 * repeated bind touches only the views whose data changed. Clicks go to a listener the caller
 * supplies.
 */
package com.velnerix.adapter.holder;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.androidex.widget.asyncimage.AsyncImageView;
import com.velnerix.bean.GiftSendBean;
import com.velnerix.huangfeng.R;

public class GiftSendItem extends RecyclerView.ViewHolder {
    private View container;
    private FrameLayout fl_image;
    private AsyncImageView riv_image;
    private TextView tv_price;

    /**
     * The bean last bound, compared by identity to skip reloading the image and price.
     */
    private GiftSendBean item;
    private boolean isSelected = false;

    public static GiftSendItem getInstance(Context ctx, int width) {
        View itemView = View.inflate(ctx, R.layout.item_view_gift_send, null);
        return new GiftSendItem(itemView, width);
    }

    public GiftSendItem(View itemView, int width) {
        super(itemView);

        container = itemView;
        fl_image = (FrameLayout) container.findViewById(R.id.fl_image);
        riv_image = (AsyncImageView) container.findViewById(R.id.riv_image);
        tv_price = (TextView) container.findViewById(R.id.tv_price);

        // A view inflated with a null parent normally has no params, so the first branch creates
        // them with the given pixel width. If params already exist, the cast assumes they are
        // AbsListView params and only the width changes.
        AbsListView.LayoutParams layoutParams = (AbsListView.LayoutParams) container.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new AbsListView.LayoutParams(width, AbsListView.LayoutParams.WRAP_CONTENT);
            container.setLayoutParams(layoutParams);
        } else {
            layoutParams.width = width;
        }
    }

    public void update(GiftSendBean item, boolean selected) {
        // Image and price are reset only when a different bean instance arrives.
        if (this.item == null || this.item != item) {
            this.item = item;

            riv_image.setAsyncCacheImage(item.product_image, com.velnerix.base.R.drawable.ic_default_logo);

            // Free gifts show a label instead of the numeric credit value.
            if (item.credit_type == GiftSendBean.CREDIT_TYPE_FREE) {
                tv_price.setText(R.string._text_free);
            } else {
                tv_price.setText(String.valueOf(item.credit_value));
            }
        }

        // Selection is tracked apart from the bean, so toggling it on the same gift doesn't reload
        // the image.
        if (isSelected != selected) {
            isSelected = selected;
            fl_image.setSelected(selected);
        }
    }

    public void setOnClickListener(@Nullable View.OnClickListener l) {
        container.setOnClickListener(l);
    }

}
