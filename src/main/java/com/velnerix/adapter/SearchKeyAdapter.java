/*
 * Feeds search keys into a RecyclerView of SearchKeyHolder rows, laid out count_1_line per row.
 * setData copies the keys into the adapter's own list and pads it with empty strings so the last
 * row is full, and each bound holder gets its key plus the shared click listener.
 */
package com.velnerix.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.velnerix.adapter.holder.SearchKeyHolder;

import java.util.ArrayList;
import java.util.List;

public class SearchKeyAdapter extends RecyclerView.Adapter<SearchKeyHolder> {
    private List<String> list;
    private SearchKeyHolder.OnKeyClickListener onKeyClickListener;
    /**
     * Keys per row; the padding in setData uses this count.
     */
    private int count_1_line = DEF_COUNT_1_LINE;
    public static final int DEF_COUNT_1_LINE = 2;

    public SearchKeyAdapter(int count_1_line) {
        this.count_1_line = count_1_line;
        list = new ArrayList<>();
    }

    public SearchKeyAdapter() {
        this(DEF_COUNT_1_LINE);
    }

    public void setData(List<String> list) {
        // A null argument leaves the current keys unchanged.
        if (null != list) {
            this.list.clear();
            this.list.addAll(list);

            // pad the last row with empty keys
            int lines = this.list.size() % count_1_line;
            if (lines > 0) {
                int addCount = count_1_line - lines;
                for (int i = 0; i < addCount; i++) {
                    this.list.add("");
                }
            }
        }
    }

    public void setOnKeyClickListener(SearchKeyHolder.OnKeyClickListener onKeyClickListener) {
        this.onKeyClickListener = onKeyClickListener;
    }

    @Override
    public SearchKeyHolder onCreateViewHolder(ViewGroup parent,
                                                   int viewType) {
        return SearchKeyHolder.getInstance(parent.getContext());
    }

    @Override
    public void onBindViewHolder(SearchKeyHolder holder, int position) {
        holder.update(list.get(position));
        // The listener is set again on every bind, so a recycled holder always gets the current
        // one.
        holder.setOnKeyClickListener(onKeyClickListener);
    }

    @Override
    public int getItemCount() {
        return list != null ? list.size() : 0;
    }
}
