/*
 * Shows a horizontal row of categories that share the available width, keeps one selected item,
 * and posts each new selection on the default EventBus. setData works out the item width before
 * any holders are built. onCreateViewHolder passes that width to each new holder. The click
 * handler in onBindViewHolder moves the selection and redraws the old and new rows.
 */
package com.velnerix.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.velnerix.adapter.holder.CategoryHolder;
import com.velnerix.application.VelnerixApp;
import com.velnerix.bean.CategoryBean;
import com.velnerix.bean.event.CategoryCheckedEvent;
import com.velnerix.util.AndroidUtils;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryHolder> {

    private int parentWidth;
    private int itemWidth;
    private List<CategoryBean> list;

    /**
     * Starts at 0, so the first category is highlighted before any click.
     */
    private int selectedPosition;

    private static final int MAX_COUNT_1_LINE = 5;

    public void setData(List<CategoryBean> list) {
        if (list == null) {
            return;
        }

        // Does not notify the adapter, so the caller must refresh the list.
        this.list = list;

        int maxCount = Math.min(list.size(), MAX_COUNT_1_LINE);

        // The width is worked out only once: screen width less 45 dp. For example, 1080 px minus
        // 135 px at 3x density gives 945 px, and later calls reuse it.
        if (parentWidth <= 0) {
            parentWidth = AndroidUtils.getScreenWidth(VelnerixApp.getAppContext());
            parentWidth -= AndroidUtils.dip2px(VelnerixApp.getAppContext(), 45);
        }
        if (maxCount > 0) {
            // Divides by at most five items, so 7 categories on 945 px give 189 px each. An empty
            // list keeps the previous width.
            this.itemWidth = parentWidth / maxCount;
        }
    }

    @Override
    public CategoryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return CategoryHolder.getInstance(parent.getContext(), itemWidth);
    }

    @Override
    public void onBindViewHolder(final CategoryHolder holder, int position) {
        final CategoryBean item = list.get(position);
        holder.update(item, selectedPosition == position);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time so it stays right after rows shift. Tapping
                // the selected row does nothing.
                if (selectedPosition != holder.getAdapterPosition()) {
                    int preSelection = selectedPosition;
                    selectedPosition = holder.getAdapterPosition();
                    notifyItemChanged(preSelection);
                    notifyItemChanged(selectedPosition);
                    EventBus.getDefault().post(new CategoryCheckedEvent(item, selectedPosition));
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return list == null ? 0 : list.size();
    }
}
