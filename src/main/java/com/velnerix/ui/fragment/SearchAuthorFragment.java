/*
 * Searches for users matching the keyword held in the activity intent and shows them as one page
 * with no load-more. search(key) writes a new keyword into the same intent and refreshes, so the
 * next getParams call reads it. The title bar is shown with the keyword unless the intent turns it
 * off.
 */
package com.velnerix.ui.fragment;

import android.view.View;

import com.velnerix.bean.UserListResponse;
import com.velnerix.huangfeng.R;
import com.velnerix.manager.HttpManager;
import com.velnerix.network.OkParams;
import com.velnerix.ui.SearchAty;

/**
 * 搜索主播的结果
 */
public class SearchAuthorFragment extends BasePersonIQuickSideBarFragment {
	/**
	 * An intent flag, true by default. When it is false, the navigation bar keeps the visibility
	 * the base class gave it.
	 */
	public static final String KEY_SHOW_TITLE = "show_title";

	@Override
	public void initData() {
		super.initData();

		boolean showTitle = getActivity().getIntent().getBooleanExtra(KEY_SHOW_TITLE, true);
		if (showTitle) {
			getNavigationBar().setVisibility(View.VISIBLE);
			setTitle(getActivity().getIntent().getStringExtra(SearchAty.KEY_KEYWORD));
		}
	}

	@Override
	public String getUrl() {
		return "/search";
	}

	@Override
	public String getEmptyText() {
		return getResources().getString(R.string._author_emtpy);
	}

	@Override
	public OkParams getParams() {
		String key = getActivity().getIntent().getStringExtra(SearchAty.KEY_KEYWORD);
		// The "user" type sets what the shared /search endpoint returns, and the keyword comes
		// from the intent on each request.
		return HttpManager.getSearchListParams("user", key);
	}

	@Override
	public void onLoadSuccess(UserListResponse t, boolean isRefresh) {
		if (t != null && t.data != null) {
			// Marking the page as last turns off paging, so one request holds all results.
			t.data.end_page = true; // 不需要滑动加载
		}
		super.onLoadSuccess(t, isRefresh);
	}

	public void search(String key) {
		// The activity intent is where the keyword is stored, so writing it there before doRefresh
		// makes the refresh search for the new key.
		getActivity().getIntent().putExtra(SearchAty.KEY_KEYWORD, key);
		setLoadingView();
		doRefresh();
	}

}
