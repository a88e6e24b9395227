/*
 * Binds topics to a RecyclerView grid with count_1_line cells per row, padding the data with empty
 * TopicsBean entries so the last row is full. Every holder gets the same shared click listener.
 */
package com.velnerix.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.velnerix.adapter.holder.TopicsHolder;
import com.velnerix.bean.TopicsBean;

import java.util.ArrayList;
import java.util.List;

public class TopicsAdapter extends RecyclerView.Adapter<TopicsHolder>{
	public static final int DEF_COUNT_1_LINE = 3;
	private int count_1_line = DEF_COUNT_1_LINE;

	private List<TopicsBean> list;
	private TopicsHolder.OnTopicsClickListener onTopicsClickListener;
	
	public TopicsAdapter(int count_1_line){
		this.count_1_line = count_1_line;
		list = new ArrayList<>();
	}
	
	public TopicsAdapter(){
		this(DEF_COUNT_1_LINE);
	}
	
	/**
	 * A null list is ignored. Otherwise the copy is padded to a multiple of count_1_line: 7 topics
	 * with 3 per line gives 7 % 3 = 1, so 2 blanks are added for 9. No notify call is made here,
	 * and count_1_line must be positive for the modulo.
	 */
	public void setData(List<TopicsBean> list){
		if (list != null){
			this.list.clear();
			this.list.addAll(list);
			int lines = this.list.size() % this.count_1_line;
			if (lines > 0){
				int addCount = this.count_1_line - lines;
				for (int i=0;i<addCount;i++)
					this.list.add(new TopicsBean());
			}
		}
	}
	
	public void  setOnTopicsClickListener(TopicsHolder.OnTopicsClickListener onTopicsClickListener){
		this.onTopicsClickListener = onTopicsClickListener;
	}

	@Override
	public TopicsHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return TopicsHolder.getInstance(parent.getContext());
	}

	@Override
	public void onBindViewHolder(TopicsHolder holder, int position) {
		holder.update(list.get(position));
		holder.setOnTopicsClickListener(onTopicsClickListener);
	}

	@Override
	public int getItemCount() {
		return list != null ? list.size() : 0;
	}

}
