/*
 * Renders a list of users through BaseListAdapter, building rows from GiftTopHolder and filling
 * each one through the holder kept in its view tag.
 */
package com.velnerix.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.velnerix.adapter.holder.GiftTopHolder;
import com.velnerix.bean.UserBean;

public class GiftTopAdapter extends BaseListAdapter<UserBean> {

	public GiftTopAdapter(Context ctx) {
		super(ctx);
	}

	@Override
	protected View createConvertView(int position, ViewGroup parent) {
		return GiftTopHolder.getInstance(parent.getContext()).getContainer();
	}

	@Override
	protected void freshConvertView(int position, View convertView, ViewGroup parent) {
		// Rows without a holder tag are left untouched instead of failing the cast.
		if (convertView == null || convertView.getTag() == null) {
			return;
		}

		GiftTopHolder holder = (GiftTopHolder) convertView.getTag();
		UserBean item = getItem(position);
		holder.update(position, item);
	}

}
