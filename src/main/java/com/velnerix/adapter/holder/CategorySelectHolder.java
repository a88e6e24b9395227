/*
 * Binds a category row in a selection list: a name label plus a marker that shows only on the
 * selected row. Each row is full width and a fixed 40dp high, and a null item collapses the row
 * entirely.
 */
package com.velnerix.adapter.holder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnerix.bean.CategoryBean;
import com.velnerix.huangfeng.R;
import com.velnerix.util.AndroidUtils;

public class CategorySelectHolder extends RecyclerView.ViewHolder {

    private TextView mNameView;
    private View mSelectedView;

    public static CategorySelectHolder getInstance(Context ctx) {
        return new CategorySelectHolder(View.inflate(ctx, R.layout.item_home_tab_select, null));
    }

    private CategorySelectHolder(View itemView) {
        super(itemView);
        mNameView = (TextView) itemView.findViewById(R.id.tv_name);
        mSelectedView = itemView.findViewById(R.id.iv_selected);

        // 40dp is converted to pixels for the screen density. The params are set here because
        // inflating with a null parent leaves the root without usable params.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                AndroidUtils.dip2px(itemView.getContext(), 40));
        itemView.setLayoutParams(params);
    }

    public void update(CategoryBean item, boolean selected) {
        if (item == null) {
            // GONE frees the row's space in the list, so an empty entry takes no height.
            itemView.setVisibility(View.GONE);
        } else {
            itemView.setVisibility(View.VISIBLE);
            itemView.setSelected(selected);
            // INVISIBLE keeps the marker's space, so the name stays put when the selection
            // toggles.
            mSelectedView.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
            mNameView.setText(item.name);
        }
    }

}
