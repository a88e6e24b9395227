/*
 * Shows the users returned by GiftEngine.top for one author. The author id lives in the fragment
 * arguments and can be swapped by updateAuthorId. Each successful load replaces the adapter
 * contents, while an empty or failed result leaves the list empty and uses the footer as the empty
 * view.
 */
package com.velnerix.ui.fragment;

import android.os.Bundle;
import android.view.View;

import com.velnerix.adapter.BaseListAdapter;
import com.velnerix.adapter.GiftTopAdapter;
import com.velnerix.bean.UserListResponse;
import com.velnerix.engine.GiftEngine;
import com.velnerix.huangfeng.R;
import com.velnerix.ui.base.BaseListFragment;
import com.velnerix.util.AndroidUtils;
import com.velnerix.util.StringUtils;

public class GiftTopFragment extends BaseListFragment<UserListResponse> {
    private GiftTopAdapter mAdapter;
    private static final String KEY_AUTHOR_ID = "author_id";
    private String author_id;
    /**
     * The author id is stored in the arguments so getAuthorId can read it later, including after
     * the system recreates the fragment.
     */
    public static GiftTopFragment newInstance(String author_id) {
        Bundle args = new Bundle();
        args.putString(KEY_AUTHOR_ID, author_id);
        GiftTopFragment fragment = new GiftTopFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public String getAuthorId() {
        // Reads the argument only while the cached field is empty; returns null when neither holds
        // an id.
        if(StringUtils.isEmpty(author_id)) {
            Bundle args = getArguments();
            if (args != null) {
                author_id = args.getString(KEY_AUTHOR_ID);
            }
        }

        return author_id;
    }

    /** Shows another author's ranking, as when the player moves on to his video. */
    public void updateAuthorId(String authorId) {
        author_id = authorId;
        // The arguments are updated too so a recreated fragment keeps the new author; the reload
        // is skipped until the list view exists, and initData loads it then.
        getArguments().putString(KEY_AUTHOR_ID, authorId);
        if (getListView() != null) {
            loadData();
        }
    }

    @Override
    public BaseListAdapter getListAdapter() {
        if (mAdapter == null) {
            mAdapter = new GiftTopAdapter(getActivity());
        }
        return mAdapter;
    }

    @Override
    public void initView() {
        super.initView();
        getNavigationBar().setVisibility(View.GONE);
        getNew_main_layout().setBackgroundResource(R.color.white);
        getListView().setFooterBackground(R.color.white);
        getListView().setPadding(0, AndroidUtils.dip2px(getActivity(), 5), 0, 0);
    }

    @Override
    public void initData() {
        super.initData();
        setLoadingView();
        loadData();
    }

    @Override
    public void loadData() {
        if (noNetwork()) {
            return;
        }
        GiftEngine.top(getAuthorId(), "1", "1000", this);
    }

    @Override
    public void onLoadError() {
        super.onLoadError();
        noData(null);
    }

    @Override
    public void onLoadSuccess(UserListResponse t, boolean isRefresh) {
        // Clearing before the check means a failed or empty response leaves the list empty, and
        // noData then sees a zero count and shows the empty view.
        mAdapter.clear();
        if(!noData(t)){
            mAdapter.appendData(t.data.users);
        }
        mAdapter.notifyDataSetChanged();
    }

    private boolean noData(UserListResponse t) {
        hideLoadingView();
        if(t == null || !t.isSuccess() || t.data == null || t.data.users == null || t.data.users.isEmpty()) {
            // After a load error the current rows stay, and the empty message appears only when
            // there are none.
            if(mAdapter.getCount() <=0) {
                showEmptyView();
            }
            return  true;
        }

        return false;
    }

    @Override
    public void showEmptyView() {
        getListView().setFooterViewImage(true);
        getListView().setNoLoadFooterView(getString(R.string._gift_top_empty), null);
    }

    @Override
    public void hideEmptyView() {
        getListView().setFooterViewImage(false);
        getListView().setNoLoadFooterView(null, null);
    }
}
