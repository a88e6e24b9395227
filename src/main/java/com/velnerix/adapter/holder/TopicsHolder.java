/*
 * Shows one topic title as a full-width, 30 dp tall text row, using the same item_topics layout as
 * SearchKeyHolder, and handles taps on it. update stores the TopicsBean that the click handler
 * reads later. A tap goes to the listener set through setOnTopicsClickListener, or, when none is
 * set, opens the topic screen through TopicsAty.start.
 */
package com.velnerix.adapter.holder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnerix.bean.TopicsBean;
import com.velnerix.huangfeng.R;
import com.velnerix.ui.TopicsAty;
import com.velnerix.util.AndroidUtils;

public class TopicsHolder extends RecyclerView.ViewHolder {
    private TextView mTextView;

    public static TopicsHolder getInstance(Context ctx) {
        View view = View.inflate(ctx, R.layout.item_topics, null);
        return new TopicsHolder(view);
    }

    private TopicsHolder(View itemView) {
        super(itemView);
        mTextView = (TextView) itemView;
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, AndroidUtils.dip2px(mTextView.getContext(), 30));
        mTextView.setLayoutParams(lp);
        mTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A row with no item yet, or with an empty title, ignores taps.
                if (item != null && !TextUtils.isEmpty(item.title)) {
                    if (onTopicsClickListener != null) {
                        onTopicsClickListener.onClick(item);
                    } else {
                        // Without a listener, the default action opens the topic screen from the
                        // row's own context.
                        TopicsAty.start(mTextView.getContext(), item);
                    }
                }
            }
        });
    }

    /**
     * Only update with a non-null bean sets this, so a later null update hides the row but keeps
     * this reference.
     */
    private TopicsBean item;

    public void update(TopicsBean item) {
        if (item == null) {
            mTextView.setVisibility(View.INVISIBLE);
        } else {
            this.item = item;
            mTextView.setVisibility(View.VISIBLE);
            mTextView.setText(item.getTitle());
            // An empty title gets a plain white background instead of the bg_white drawable.
            if (TextUtils.isEmpty(item.title)) {
                mTextView.setBackgroundColor(0xFFFFFFFF);
            } else {
                mTextView.setBackgroundResource(R.drawable.bg_white);
            }
        }
    }

    private OnTopicsClickListener onTopicsClickListener;

    public interface OnTopicsClickListener {
        public void onClick(TopicsBean topicsBean);
    }

    public void setOnTopicsClickListener(OnTopicsClickListener onTopicsClickListener) {
        this.onTopicsClickListener = onTopicsClickListener;
    }
}
