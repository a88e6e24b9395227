/*
 * Wraps one inflated TextView as a RecyclerView category tab that is given a fixed pixel width and
 * the parent's full height. Text and selected state are set separately, so a caller can change the
 * selection without binding the text again.
 */
package com.velnerix.adapter.holder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnerix.bean.CategoryBean;
import com.velnerix.huangfeng.R;

public class CategoryHolder extends RecyclerView.ViewHolder {

    private TextView mTextView;

    /**
     * itemWidth is in pixels and goes straight into the layout params. Inflating with a null
     * parent drops the layout root's own params, which is why the constructor sets new ones.
     */
    public static CategoryHolder getInstance(Context ctx, int itemWidth) {
        View view = View.inflate(ctx, R.layout.item_home_tab, null);
        return new CategoryHolder(view, itemWidth);
    }

    private CategoryHolder(View itemView, int itemWidth) {
        super(itemView);
        // The cast assumes the layout's root view is itself a TextView.
        mTextView = (TextView) itemView;

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(itemWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        mTextView.setLayoutParams(params);
    }

    public void update(CategoryBean item) {
        if (item == null) {
            // INVISIBLE rather than GONE keeps the slot's width, so the tabs beside it keep their
            // positions.
            mTextView.setVisibility(View.INVISIBLE);
        } else {
            mTextView.setVisibility(View.VISIBLE);
            mTextView.setText(item.name);
        }
    }

    public void update(boolean isSelected) {
        mTextView.setSelected(isSelected);
    }

    public void update(CategoryBean item, boolean isSelected) {
        update(item);
        update(isSelected);
    }

}
