/*
 * Shows the user's level entries and total credit, fetched from the server, in a list with no
 * navigation bar. initData shows the loading view and calls loadData, which sends a GET and fills
 * the adapter that getListAdapter creates lazily. Success, server error, null reply and network
 * failure all end in hideLoadingView, which also stops the list's refresh and load-more
 * indicators. The empty view appears only while the adapter has no rows, so a failed reload keeps
 * rows already shown.
 */
package com.velnerix.ui.fragment;

import android.view.View;

import com.velnerix.adapter.BaseListAdapter;
import com.velnerix.adapter.LevelDetailAdapter;
import com.velnerix.bean.LevelResponse;
import com.velnerix.huangfeng.R;
import com.velnerix.manager.HttpManager;
import com.velnerix.network.OnRequestListener;
import com.velnerix.ui.base.BaseListFragment;
import com.velnerix.util.AndroidUtils;

public class LevelDetailFragment extends BaseListFragment{

	private LevelDetailAdapter adapter;
	
	@Override
	public void initView() {
		super.initView();
		getNavigationBar().setVisibility(View.GONE);
		setEmptyText(R.string._network_no_net);
		
		// Converts 10 dp to pixels for the screen's density so the side and bottom padding keeps
		// the same physical size on every device; top padding stays zero.
		int padding = AndroidUtils.dip2px(getActivity(), 10);
		getListView().setPadding(padding, 0, padding, padding);
	}
	
	@Override
	public void initData() {
		super.initData();
		setLoadingView();
		loadData();
	}
	
	@Override
	public void loadData() {
		HttpManager.loadData("get", "/users/level/info", null, 
				new OnRequestListener<LevelResponse>(){
					
			public void loadDataSuccess(LevelResponse response) {
				hideLoadingView();
				// A null reply is passed to loadDataError, so it gets the same failure toast and
				// empty view as a network error.
				if(response != null){
					if(response.isSuccess()){
						adapter.setDatas(response.data.levels);
						adapter.setTotalCredit(response.data.user_total_gold);
						hideEmptyView();
					}else {
						showToast(response.errmsg);
						showEmptyView();
					}
				}else {
					loadDataError(null);
				}
			};
			
			public void loadDataError(Throwable t) {
				hideLoadingView();
				showToast(getResources().getString(R.string._level_get_fail));
				showEmptyView();
			};
		}, LevelResponse.class);
	}
	
	@Override
	public BaseListAdapter getListAdapter() {
		if(adapter == null){
			adapter = new LevelDetailAdapter(getActivity());
		}
		return adapter;
	}
	
	@Override
	public void showEmptyView() {
		// A null adapter counts as empty; otherwise existing rows win over the empty view, e.g. a
		// refresh that fails after a good load leaves the old list visible.
		if(adapter == null || adapter.isEmpty()){
			super.showEmptyView();
		}
	}
	
	@Override
	public void hideLoadingView() {
		super.hideLoadingView();
		// Putting the stop calls here means every path that hides the loading view also ends any
		// pull-to-refresh or load-more animation.
		if(getListView() != null){
			getListView().stopRefresh();
			getListView().stopLoadMore();
		}
	}
	
}
