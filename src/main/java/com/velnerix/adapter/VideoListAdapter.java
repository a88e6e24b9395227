/*
 * Lays out videos as full-width big items followed by rows that each pair two items from the base
 * list. getCount, getItemViewType and freshConvertView share one offset, bigItems.size(): rows
 * below it are big, and each later row r maps to list indices 2r and 2r+1. getView reuses a
 * convertView only when its view-type tag matches the row, and the constructor flags decide the
 * delete and edit controls each small row gets.
 */
package com.velnerix.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.velnerix.adapter.holder.VideoBigItem;
import com.velnerix.adapter.holder.VideoCellSmall;
import com.velnerix.adapter.holder.VideoSmallItem;
import com.velnerix.bean.MediaBean;
import com.velnerix.huangfeng.R;

import java.util.ArrayList;

public class VideoListAdapter<T extends MediaBean> extends BaseListAdapter<T>{	
	private static final int TYPE_SMALL  = 0;
	private static final int TYPE_BIG  = 1;
	
	private int height = 0;
	private boolean showMark = true;
	private boolean showAuthor = true;
	private boolean isNeedDelete  = false;
	private boolean isNeedEdit  = false;
	private ArrayList<MediaBean> bigItems;
	private VideoCellSmall.OnDeleteClickListener deleteClickListener;
	private VideoCellSmall.OnEditClickListener editClickListener;
	
	public VideoListAdapter(Context ctx){
		this(ctx, true);
	}
	
	/**
	 * Builds without delete or edit support, then overrides showMark; the three- and five-argument
	 * constructors leave showMark at its default of true.
	 */
	public VideoListAdapter(Context ctx,boolean showMark){
		this(ctx,false, null);
		this.showMark = showMark;
	}
	
	
	public VideoListAdapter(Context ctx,boolean isNeedDelete, VideoCellSmall.OnDeleteClickListener listener){
		this(ctx,isNeedDelete, listener, false,null);
	}
	
	public VideoListAdapter(Context ctx, boolean isNeedDelete, VideoCellSmall.OnDeleteClickListener listener, boolean isNeedEdit, VideoCellSmall.OnEditClickListener editClickListener){
		super(ctx);
		height = VideoCellSmall.getSmallVideoHeight(ctx);
		bigItems = new ArrayList<MediaBean>();
		this.isNeedDelete = isNeedDelete;
		this.deleteClickListener = listener;
		this.isNeedEdit = isNeedEdit;
		this.editClickListener = editClickListener;
	}
	
	public void setShowAuthor(boolean showAuthor){
		this.showAuthor = showAuthor;
	}
	
	public void setShowMark(boolean showMark){
		this.showMark = showMark;
	}
	
	/**
	 * Keeps the caller's list itself rather than a copy; a null argument leaves the current list
	 * in place.
	 */
	public void setBigItems(ArrayList<MediaBean> list){
		if (list != null)
			this.bigItems = list;
	}
	
	public void clearBigItems(){
		if (bigItems != null)
			bigItems.clear();
	}
	
	/**
	 * Each big item takes one row and list items fill two per row, rounded up: 2 big items and 5
	 * list items give 2 + 3 = 5 rows.
	 */
	@Override
	public int getCount() {
		int count = 0;
		if (bigItems != null)
			count = bigItems.size();
		if (null != getList())
			count += (getList().size()/2 + getList().size()%2);
		return count;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		boolean should = true;
		// The stored type comes from the id_video_view_type tag that createConvertView always
		// sets; a missing plain tag or a type mismatch forces a new view.
		if (convertView != null && convertView.getTag() != null){			
			int type = getItemViewType(position);
			if (type == Integer.valueOf(convertView.getTag(R.id.id_video_view_type).toString())){
				should = false;
			}
		}
		
		if (should)
			convertView = createConvertView(position, parent);
		
		freshConvertView(position, convertView, parent);
		return convertView;
	}

	@Override
	protected View createConvertView(int position, ViewGroup parent) {
		View convertView = null;
		int type = getItemViewType(position);
		switch (type) {
		case TYPE_BIG:
			convertView = VideoBigItem.getInstance(ctx).getContainer();
			break;
		
		default:
			convertView = View.inflate(ctx, R.layout.item_choiceness_child, null);
			VideoSmallItem holder = new VideoSmallItem(convertView, isNeedDelete, height, deleteClickListener, isNeedEdit, editClickListener);
			holder.showMark(showMark);
			holder.setShowAuthor(showAuthor);
			break;
		}
		
		convertView.setTag(R.id.id_video_view_type, type);

		return convertView;
	}

	@Override
	protected void freshConvertView(int position, View convertView,
			ViewGroup parent) {
		
		int type = getItemViewType(position);
		switch (type) {
		case TYPE_BIG:
			// Both branches cast the plain tag to their holder, so the big container and the small
			// item view must carry those holders as tags.
			VideoBigItem bigHolder = (VideoBigItem) convertView.getTag();
			bigHolder.update(bigItems.get(position));
			break;
			
		default:
			VideoSmallItem holder = (VideoSmallItem) convertView.getTag(); 
			if (null == getList())
				holder.container.setVisibility(View.GONE);
			else {
				MediaBean[] beans = new MediaBean[2];
				// With 2 big items, position 4 gives realPosition 2, so list items 4 and 5 are
				// shown; with only 5 list items index 5 is absent and beans[1] stays null.
				int realPosition = position;
				if (bigItems != null)
					realPosition -= bigItems.size();
				beans[0] = getList().get(realPosition * 2);

				if (realPosition*2+1 < getList().size())
					beans[1] = getList().get(realPosition * 2 + 1);
				holder.update(beans);
			}
			break;
		}
	}
	
	@Override
	public int getViewTypeCount() {
		// These two types are TYPE_SMALL and TYPE_BIG, so getItemViewType must return only 0 or 1.
		return 2;
	}
	
	@Override
	public int getItemViewType(int position) {
		// Positions covered by bigItems get TYPE_BIG.
		if (bigItems != null && position < bigItems.size())
			return TYPE_BIG;
		return TYPE_SMALL;
	}
}
