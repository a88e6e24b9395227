/*
 * Lists MediaBean items in the large forecast layout on top of BaseListAdapter, which asks
 * createConvertView for new rows and freshConvertView to fill them.
 */
package com.velnerix.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.velnerix.adapter.holder.ForecastBigItem;
import com.velnerix.bean.MediaBean;

public class ForecastBigAdapter<T extends MediaBean> extends BaseListAdapter<T> {

	public ForecastBigAdapter(Context ctx) {
		super(ctx);
	}

	@Override
	public int getCount() {
		return getList() == null ? 0 : getList().size();
	}

	@Override
	protected View createConvertView(int position, ViewGroup parent) {
		return ForecastBigItem.getInstance(ctx).container;
	}

	@Override
	protected void freshConvertView(int position, View convertView, ViewGroup parent) {
		// The container's tag must hold its ForecastBigItem, since the holder is read back from it
		// here.
		ForecastBigItem holder = (ForecastBigItem) convertView.getTag();
		holder.update(getItem(position));
	}

}
