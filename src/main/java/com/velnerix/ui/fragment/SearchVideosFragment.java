/*
 * Searches for videos matching the intent's keyword and shows them as one page, with each item's
 * author shown. It reuses the user video list base class, whose bottom part it hides through an
 * intent flag, and then shows the title bar with the keyword.
 */
package com.velnerix.ui.fragment;

import android.support.annotation.NonNull;
import android.view.View;

import com.velnerix.bean.VideosListResponse;
import com.velnerix.huangfeng.R;
import com.velnerix.manager.HttpManager;
import com.velnerix.network.OkParams;
import com.velnerix.ui.PersonalInfoAty;
import com.velnerix.ui.SearchAty;
import com.velnerix.ui.base.BaseVideoOfUserListFragment;

/**
 * 搜索视频的结果
 */
public class SearchVideosFragment extends BaseVideoOfUserListFragment {

	@Override
	public void initData() {
		// 不要显示底部
		getActivity().getIntent().putExtra(PersonalInfoAty.IsHideNavFlag, true);
		// The hide flag is put into the intent before this call, so it is already there when the
		// base initData runs.
		super.initData();
		// 因为不要显示底部, 所以要重新显示顶部
		getNavigationBar().setVisibility(View.VISIBLE);
		// The title bar is made visible again here and shows the search keyword.
		setTitle(getActivity().getIntent().getStringExtra(SearchAty.KEY_KEYWORD));
	}

	@Override
	public String getUrl() {
		return "/search";
	}

	@Override
	public OkParams getParams() {
		String key = getActivity().getIntent().getStringExtra(SearchAty.KEY_KEYWORD);
		// The "video" type sets what the shared /search endpoint returns.
		return HttpManager.getSearchListParams("video", key);
	}

	@Override
	public void onLoadSuccess(VideosListResponse t, boolean isRefresh) {
		if (t != null && t.data != null) {
			// Setting end_page turns off paging, so the first response is the whole result.
			t.data.end_page = true; // 不需要滑动加载
		}
		super.onLoadSuccess(t, isRefresh);

	}

	@Override
	protected boolean showAuthor() {
		// Search results come from many users, so each item shows its author.
		return true;
	}

	@Override
	@NonNull
	protected String getEmptyText() {
		return getResources().getString(R.string._video_empty);
	}
}
