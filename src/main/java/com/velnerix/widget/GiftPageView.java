/*
 * Shows a gift list in a vertical RecyclerView with dividers, plus an icon that toggles the list
 * open and closed. update hides the view for a null list. Otherwise it creates the adapter on
 * first use and feeds it new data afterwards, and hides the icon when the adapter reports exactly
 * one real item. A click on the icon tells the listener the new state, then opens or closes the
 * adapter and flips the icon's selected flag, which records whether the list is open.
 */
package com.velnerix.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.velnerix.adapter.GiftPackageAdapter;
import com.velnerix.bean.GiftBean;
import com.velnerix.huangfeng.R;

import java.util.List;

public class GiftPageView extends RelativeLayout {
    /**
     * Optional. The click handler only calls it when it is set.
     */
    private OnExpandListener expandListener;

    public interface OnExpandListener {
       void onExpand(boolean isOpen);
    }

    private ImageView iv_icon;
    private RecyclerView rv_content;

    private GiftPackageAdapter adapter;

    public GiftPageView(Context context) {
        super(context);
        init(context);
    }

    public GiftPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public GiftPageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        removeAllViews();
        inflate(context, R.layout.view_gift_package, this);
        iv_icon = (ImageView) findViewById(R.id.iv_icon);
        rv_content = (RecyclerView) findViewById(R.id.rv_content);

        LinearLayoutManager manager = new LinearLayoutManager(context);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        rv_content.setLayoutManager(manager);

        DividerItemDecoration divider = new DividerItemDecoration(context, LinearLayoutManager.VERTICAL);
        rv_content.addItemDecoration(divider);

        iv_icon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (expandListener != null) {
                    // Passes the state after the toggle, the opposite of the current selection:
                    // true means the list is about to open.
                    expandListener.onExpand(!iv_icon.isSelected());
                }
                // Selected means the list is currently open, so it is closed. Otherwise it is
                // opened.
                if (iv_icon.isSelected()) {
                    adapter.close();
                } else {
                    adapter.open();
                }
                iv_icon.setSelected(!iv_icon.isSelected());
            }
        });
    }

    public void setExpandListener(OnExpandListener expandListener) {
        this.expandListener = expandListener;
    }

    public void update(List<GiftBean> gifts) {
        if (gifts == null) {
            setVisibility(View.GONE);
        } else {
            setVisibility(View.VISIBLE);
            // The adapter is built once and then reused through updateData on later calls.
            if (adapter == null) {
                adapter = new GiftPackageAdapter(gifts);
            } else {
                adapter.updateData(gifts);
            }
            // With exactly one real item there is nothing to expand, so the toggle icon is hidden.
            if (adapter.getRealItemCount() == 1) {
                iv_icon.setVisibility(GONE);
            } else {
                iv_icon.setVisibility(VISIBLE);
            }
            rv_content.setAdapter(adapter);
        }
    }
}
