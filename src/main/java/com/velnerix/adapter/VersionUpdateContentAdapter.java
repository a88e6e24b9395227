/*
 * Lists version update notes, one string per row, with a holder kept in each view's tag.
 */
package com.velnerix.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnerix.huangfeng.R;

public class VersionUpdateContentAdapter extends BaseListAdapter<String> {

	public VersionUpdateContentAdapter(Context ctx) {
		super(ctx);
	}

	/**
	 * Only inflates the row and tags the holder; the text is set in freshConvertView on every
	 * bind.
	 */
	@Override
	protected View createConvertView(int position, ViewGroup parent) {
		VersionUpdateContentHolder holder = new VersionUpdateContentHolder();
		View convertView = View.inflate(ctx, R.layout.item_version_update_content, null);
		holder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
		convertView.setTag(holder);
		return convertView;
	}

	@Override
	protected void freshConvertView(int position, View convertView, ViewGroup parent) {
		VersionUpdateContentHolder holder = (VersionUpdateContentHolder) convertView.getTag();
		String item = getItem(position);
		// String concatenation shows a null entry as the text "null" instead of throwing.
		holder.tv_content.setText(""+item);
	}

	static class VersionUpdateContentHolder {
		TextView tv_content;
	}
}
