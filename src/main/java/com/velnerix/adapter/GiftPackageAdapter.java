/*
 * Lays gifts out three per row. Only the first row shows until open is called, and all rows show
 * after it.
 */
package com.velnerix.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.velnerix.adapter.holder.GiftPackageHolder;
import com.velnerix.bean.GiftBean;

import java.util.List;

public class GiftPackageAdapter extends RecyclerView.Adapter<GiftPackageHolder> {

	private List<GiftBean> gifts;
	private boolean open;

	public GiftPackageAdapter(List<GiftBean> gifts) {
		updateData(gifts);
	}

	@Override
	public GiftPackageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return GiftPackageHolder.getInstance(parent.getContext());
	}

	@Override
	public void onBindViewHolder(GiftPackageHolder holder, int position) {
		// Each holder receives the whole gift list together with its row index.
		holder.update(gifts, position);
	}

	@Override
	public int getItemCount() {
		return gifts == null || gifts.isEmpty() ? 0 : (open ? getRealItemCount() : 1);
	}

	public int getRealItemCount() {
		int count = 0;
		if (gifts != null) {
			// The row count is the size divided by three, rounded up: 7 gifts give 2 full rows
			// plus 1, so 3 rows.
			int oriLine = gifts.size() / 3;
			int lastLine = gifts.size() % 3 > 0 ? 1 : 0;
			count = oriLine + lastLine;
		}
		return count;
	}

	public void open() {
		if (!open) {
			open = true;
			// The first row is already shown, so only the rows after it are inserted here, or
			// removed in close.
			notifyItemRangeInserted(1, getRealItemCount() - 1);
		}
	}

	public void close() {
		if (open) {
			open = false;
			notifyItemRangeRemoved(1, getRealItemCount() - 1);
		}
	}

	/**
	 * Swaps the list without notifying, so the caller refreshes.
	 */
	public void updateData(List<GiftBean> gifts) {
		this.gifts = gifts;
	}

}
