/*
 * Shows the user's tasks in an expandable list loaded with a GET to "/task/user_tasks". initData
 * shows the loading view, starts a refresh and clears the new-task tip. The first result opens
 * every group. A TaskUpdateEvent on the default bus re-sorts and redraws the adapter's tasks while
 * the fragment exists. The empty view appears only when there are no groups.
 */
package com.velnerix.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.BaseExpandableListAdapter;

import com.velnerix.adapter.TaskAdapter;
import com.velnerix.bean.TaskListResponse;
import com.velnerix.bean.event.TaskUpdateEvent;
import com.velnerix.engine.TaskEngine;
import com.velnerix.huangfeng.R;
import com.velnerix.network.OkParams;
import com.velnerix.ui.base.BaseXEListFragment;
import com.velnerix.util.AndroidUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TaskFragment extends BaseXEListFragment<TaskListResponse> {

	/**
	 * Created lazily in getListAdapter. onLoadSuccess and showEmptyView use it directly, so they
	 * depend on that call having happened first.
	 */
	private TaskAdapter taskAdapter;
	/**
	 * The first onLoadSuccess call sets this whatever its result, so groups are expanded only once
	 * and later refreshes keep the user's collapsed groups.
	 */
	private boolean expand;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered in onCreate and unregistered in onDestroy, so updates arrive for the whole
		// fragment lifetime.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventUpdateTask(TaskUpdateEvent event) {
		if (taskAdapter != null) {
			// Tasks are re-sorted in place before the redraw.
			taskAdapter.sortTask();
			taskAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void initView() {
		super.initView();
		getNavigationBar().setVisibility(View.GONE);
		setEmptyText(R.string._network_no_net);

		// 设置双边距
		int dip10 = AndroidUtils.dip2px(getActivity(), 10);
		// Padding is 10dp on the left, right and bottom, with none on top. At density 2 that is 20
		// px.
		getXListView().setPadding(dip10, 0, dip10, dip10);
	}

	@Override
	public void initData() {
		super.initData();
		setLoadingView();
		onRefresh();
		// Opening this list clears the new-task indicator.
		TaskEngine.setTaskNewTip(getActivity(), false);
	}

	@Override
	public BaseExpandableListAdapter getListAdapter() {
		if (taskAdapter == null) {
			taskAdapter = new TaskAdapter(getActivity());
		}
		return taskAdapter;
	}

	@Override
	public void loadDataError(Throwable t) {
		super.loadDataError(t);
		// Both list spinners stop, and the empty text shows only if there are no groups.
		hideLoadingView();
		showEmptyView();
	}

	@Override
	public void onLoadSuccess(TaskListResponse t, boolean isRefresh) {
		hideLoadingView();
		// Data is replaced only on a successful response, so a failed refresh keeps the groups
		// already shown.
		if (t != null && t.isSuccess()) {
			taskAdapter.setDatas(t);
			taskAdapter.notifyDataSetChanged();
		}
		if (!expand) {
			expand = true;
			int count = taskAdapter.getGroupCount();
			for (int i = 0; i < count; i++) {
				getXListView().expandGroup(i);
			}
		}
		showEmptyView();
	}

	@Override
	public void showEmptyView() {
		// The empty view is shown only when the adapter has no groups and is never forced over
		// existing content.
		if (taskAdapter.getGroupCount() <= 0) {
			super.showEmptyView();
		}
	}

	@Override
	public void hideLoadingView() {
		super.hideLoadingView();
		// The refresh and load-more indicators stop, which matters when the load was started by
		// pulling the list.
		if (getXListView() != null) {
			getXListView().stopRefresh();
			getXListView().stopLoadMore();
		}
	}

	@Override
	public String getUrl() {
		return "/task/user_tasks";
	}

	@Override
	public OkParams getParams() {
		// The request sends no parameters.
		return new OkParams();
	}

	@Override
	public String getMethod() {
		return "get";
	}

	@Override
	public Class getClazz() {
		return TaskListResponse.class;
	}

}
