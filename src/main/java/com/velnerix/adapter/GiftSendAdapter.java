/*
 * Shows sendable gifts in cells one third of the parent width, tracks one selected gift, and
 * reports a new selection to an optional AdapterView.OnItemClickListener.
 */
package com.velnerix.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.velnerix.adapter.holder.GiftSendItem;
import com.velnerix.bean.GiftSendBean;

import java.util.ArrayList;

public class GiftSendAdapter extends RecyclerView.Adapter<GiftSendItem> {

	private ArrayList<GiftSendBean> gifts;
	private AdapterView.OnItemClickListener listener;
	/**
	 * Starts at 0, so the first gift counts as selected and getSelectedGift returns it before any
	 * tap.
	 */
	private int selectPosition = 0;

	private int itemWidth;

	public GiftSendAdapter(int patentWidth) {
		// For example, a 720 px parent gives 240 px cells.
		this.itemWidth = patentWidth / 3;
	}

	public void setGifts(ArrayList<GiftSendBean> gifts) {
		this.gifts = gifts;
	}

	public GiftSendBean getSelectedGift() {
		return gifts == null ? null : gifts.get(selectPosition);
	}

	@Override
	public GiftSendItem onCreateViewHolder(ViewGroup parent, int viewType) {
		return GiftSendItem.getInstance(parent.getContext(), itemWidth);
	}

	@Override
	public void onBindViewHolder(GiftSendItem holder, final int position) {
		holder.update(gifts.get(position), selectPosition == position);

		holder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uses the position captured at bind time. Tapping the selected gift does nothing.
				if (selectPosition != position) {
					int selectPositionPre = selectPosition;
					selectPosition = position;
					if (selectPositionPre >= 0) {
						notifyItemChanged(selectPositionPre);
					}
					notifyItemChanged(selectPosition);
					if (listener != null) {
						// Parent and view are passed as null, and the id comes from RecyclerView's
						// default getItemId, so listeners can rely only on the position.
						listener.onItemClick(null, null, position, getItemId(position));
					}
				}
			}
		});
	}

	@Override
	public int getItemCount() {
		return gifts == null ? 0 : gifts.size();
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		this.listener = listener;
	}
}
