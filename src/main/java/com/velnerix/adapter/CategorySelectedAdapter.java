/*
 * Lists categories with at most one selected tab and reports a newly tapped item to an optional
 * OnTabSelectedListener. onBindViewHolder draws the highlight from selectedPosition. Each click
 * moves the highlight by redrawing the old and new rows, then calls the listener.
 */
package com.velnerix.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.velnerix.adapter.holder.CategorySelectHolder;
import com.velnerix.bean.CategoryBean;

import java.util.List;

public class CategorySelectedAdapter extends RecyclerView.Adapter<CategorySelectHolder> {

    private List<CategoryBean> list;
    private OnTabSelectedListener selectedListener;

    /**
     * -1 means nothing is selected yet, which is why the click handler skips redrawing a previous
     * row when preSelection is negative.
     */
    private int selectedPosition = -1;

    public void setData(List<CategoryBean> list) {
        if (list == null) {
            return;
        }

        // Only swaps the list and does not notify, so callers refresh the view themselves.
        this.list = list;
    }

    @Override
    public CategorySelectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return CategorySelectHolder.getInstance(parent.getContext());
    }

    @Override
    public void onBindViewHolder(final CategorySelectHolder holder, int position) {
        final CategoryBean item = list.get(position);
        holder.update(item, selectedPosition == position);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition is read at click time rather than using the bound position,
                // so the index stays right after rows shift. Tapping the already selected row does
                // nothing.
                if (selectedPosition != holder.getAdapterPosition()) {
                    int preSelection = selectedPosition;
                    selectedPosition = holder.getAdapterPosition();
                    if (preSelection >= 0) {
                        notifyItemChanged(preSelection);
                    }
                    notifyItemChanged(selectedPosition);

                    if (selectedListener != null) {
                        selectedListener.onSelected(item);
                    }
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return list == null ? 0 : list.size();
    }

    public void setOnSelectedListener(OnTabSelectedListener selectedListener) {
        this.selectedListener = selectedListener;
    }

    public interface OnTabSelectedListener {
        void onSelected(CategoryBean item);
    }
}
