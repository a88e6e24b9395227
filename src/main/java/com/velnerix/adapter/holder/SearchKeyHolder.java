/*
 * Shows one search keyword as a full-width, 30 dp tall text row in a RecyclerView and passes taps
 * on it to an optional listener. getInstance inflates the row layout, the private constructor
 * sizes the row and wires the click, and update stores the keyword that the click handler reads
 * later.
 */
package com.velnerix.adapter.holder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnerix.huangfeng.R;
import com.velnerix.util.AndroidUtils;

public class SearchKeyHolder extends RecyclerView.ViewHolder {
    private TextView mTextView;
    private String key;
    private OnKeyClickListener onKeyClickListener;

    public static SearchKeyHolder getInstance(Context ctx) {
        View view = View.inflate(ctx, R.layout.item_topics, null);
        return new SearchKeyHolder(view);
    }

    private SearchKeyHolder(View itemView) {
        super(itemView);
        mTextView = (TextView) itemView;
        // The 30 dp height is converted to pixels for the screen density and replaces whatever
        // height the inflated layout declared.
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, AndroidUtils.dip2px(mTextView.getContext(), 30));
        mTextView.setLayoutParams(lp);
        mTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps do nothing until update has stored a non-empty keyword and a listener has
                // been set.
                if (!TextUtils.isEmpty(key) && onKeyClickListener != null) {
                    onKeyClickListener.onClick(key);
                }
            }
        });
    }

    public void update(String key) {
        if (key == null) {
            // A null keyword hides the row but keeps its space in the layout.
            mTextView.setVisibility(View.INVISIBLE);
        } else {
            this.key = key;
            mTextView.setVisibility(View.VISIBLE);
            mTextView.setText(key);
            // An empty keyword gets a plain white background instead of the bg_white drawable.
            if (TextUtils.isEmpty(key)) {
                mTextView.setBackgroundColor(0xFFFFFFFF);
            } else {
                mTextView.setBackgroundResource(R.drawable.bg_white);
            }
        }
    }

    public void setOnKeyClickListener(OnKeyClickListener onKeyClickListener) {
        this.onKeyClickListener = onKeyClickListener;
    }

    public interface OnKeyClickListener {
        public void onClick(String key);
    }
}
