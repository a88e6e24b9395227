/*
 * Shows users as VideoAuthorInfoView rows and passes the tapped row's UserBean to an optional
 * listener.
 */
package com.velnerix.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.velnerix.bean.UserBean;
import com.velnerix.widget.VideoAuthorInfoView;

/**
 * 点赞用户列表
 * 
 */
public class PraiseUserOfVideoAdapter extends BaseListAdapter<UserBean> {

	private OnItemClickListener onItemClickListener;
	public PraiseUserOfVideoAdapter(Context ctx) {
		super(ctx);
	}
	
	@Override
	protected View createConvertView(int position, ViewGroup parent) {
		return new VideoAuthorInfoView(ctx);
	}

	@Override
	protected void freshConvertView(int position, View convertView,
			ViewGroup parent) {
		final VideoAuthorInfoView authorInfoView = (VideoAuthorInfoView) convertView;
		final UserBean item = getItem(position);
		authorInfoView.updateView(item);
		// The listener is read at bind time, so one set after rows are bound reaches only rows
		// bound later.
		if (onItemClickListener != null) {
			authorInfoView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onItemClickListener.onClick(item);
				}
			});
		}
	}
	
	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}
	
	/**
	 * Receives the user of the tapped row.
	 */
	public interface OnItemClickListener {
		void onClick(UserBean user);
	}
}
