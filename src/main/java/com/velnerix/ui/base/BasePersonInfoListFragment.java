/*
 * Abstract fragment that shows a pull-to-refresh list of users, fetched from a subclass-supplied
 * URL and paged by a server cursor called maxs. initData hides the navigation bar, reads userId
 * from the activity intent, wires the adapter and list, and starts a refresh. Refreshes reset maxs
 * to "0", and load-more requests reuse the maxs from the last stored response. onLoadSuccess
 * replaces or appends the users, with noData handling empty or failed responses, and onResume
 * refreshes again each time the fragment resumes.
 */
package com.velnerix.ui.base;

import android.os.Build;
import android.view.View;
import android.widget.AbsListView;

import com.velnerix.adapter.BaseListAdapter;
import com.velnerix.adapter.PraiseUserOfVideoAdapter;
import com.velnerix.bean.BaseResponse;
import com.velnerix.bean.UserBean;
import com.velnerix.bean.UserListResponse;
import com.velnerix.huangfeng.R;
import com.velnerix.manager.HttpManager;
import com.velnerix.network.OkParams;
import com.velnerix.ui.SearchAty;
import com.velnerix.util.PrefrenceUtil;
import com.velnerix.util.Utility;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public abstract class BasePersonInfoListFragment extends BaseListFragment<UserListResponse> {
    public static final String TAG = "PersonInfoListFragment";
    private int page = 1;
    protected PraiseUserOfVideoAdapter praiseUserOfVideoAdapter;
    private UserListResponse result;
    /**
     * Paging cursor sent with each request: "0" on refresh, otherwise the maxs value copied from
     * the previous response by initLoadMoreParams.
     */
    private String maxs = "0";
    /**
     * Must be set before initData runs, since only there is the listener handed to the adapter.
     */
    private PraiseUserOfVideoAdapter.OnItemClickListener onItemClickListener;
    protected String userId;
    protected boolean isNotSelf;

    public void setOnItemClickListener(PraiseUserOfVideoAdapter.OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void initData() {
        getNavigationBar().setVisibility(View.GONE);
        userId = getActivity().getIntent().getStringExtra("userId");
        // True when userId does not belong to the current user, per Utility.isSelf.
        isNotSelf = !Utility.isSelf(userId);

        // 赞过该视频的人
        praiseUserOfVideoAdapter = new PraiseUserOfVideoAdapter(getActivity());
        if (onItemClickListener != null)
            praiseUserOfVideoAdapter.setOnItemClickListener(onItemClickListener);
        getListView().setPullRefreshEnable(true);
        // Load-more stays off until the first successful refresh turns it on.
        getListView().setPullLoadEnable(false);
        getListView().setVerticalScrollBarEnabled(false);
        getListView().setAdapter(praiseUserOfVideoAdapter);
        getListView().setLastRefreshTime(PrefrenceUtil.getLastUpdateTime(getActivity(), "user_video_praise"));
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Posts a Boolean on every scroll callback, true when the list is at its top, for
                // any EventBus subscriber.
                EventBus.getDefault().post(isAdapterViewAttach(view));
            }
        });
        setLoadingView();
        onRefresh();
    }

    public boolean isAdapterViewAttach(AbsListView listView) {
        // True when the list is null, has no children, or its first visible child's top is at or
        // below the list's top edge. Example: a first child at top 0 gives true; after scrolling 5
        // pixels down its top is -5 and the result is false.
        return listView == null || listView.getChildCount() <= 0 || listView.getChildAt(0).getTop() >= 0;
    }

    public abstract String getEmptyText();

    @Override
    public OkParams getParams() {
        return HttpManager.getCommonMaxsListParams(maxs, null, Utility.getUt());
    }

    @Override
    public void initLoadMoreParams() {
        // Leaves maxs unchanged if no response has been stored yet.
        if (result != null && result.data != null)
            maxs = result.data.maxs;
    }

    @Override
    public void initRefreshParams() {
        page = 1;
        maxs = "0";
    }

    @Override
    public abstract String getUrl();

    @Override
    public Class getClazz() {
        return UserListResponse.class;
    }

    @Override
    public BaseListAdapter getListAdapter() {
        return super.getListAdapter();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onLoadSuccess(UserListResponse response, boolean isRefresh) {
        // This check reads the previously stored result, not the new response. When a load-more
        // follows a page that had zero users but was not the last page, and the host is not
        // SearchAty, the new response is stored and another page is requested at once without
        // touching the list.
        if (!isRefresh && result != null && result.data != null && result.data.users != null && result.data.users.size() == 0
                && !result.data.end_page && getActivity().getClass() != SearchAty.class /* 搜索 */) {
            result = response;
            onLoadMore();
        } else {
            hideLoadingView();
            try {
                // Stored before noData so the next load-more can read its maxs and end_page.
                result = response;
                try {
                    // noData returns true once it has set the footer for an empty or failed
                    // response. An exception inside it is ignored and processing continues.
                    if (noData(result, isRefresh))
                        return;
                } catch (final Exception e) {
                }
                if (isRefresh) {
                    getListView().setLastRefreshTime(System.currentTimeMillis());
                    PrefrenceUtil.setLastUpdateTime(getActivity(), "user_video_praise");
                    getListView().setPullLoadEnable(true);
                }
                // A refresh replaces the adapter contents; a load-more appends to them.
                updateData(result.data.users, !isRefresh);
                if (isRefresh) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        getListView().smoothScrollToPositionFromTop(0, 0);
                    }
                }
                // The last page turns off load-more and shows the no-more footer.
                if (result.data.end_page) {
                    getListView().setPullLoadEnable(false);
                    getListView()
                            .setNoLoadFooterView(getResources().getString(R.string.xlistview_footer_hint_no_more), null);
                }
            } catch (final Exception e) {
            }
        }
    }

    protected void updateData(List<UserBean> list, boolean appendData) {
        if (!appendData) {
            praiseUserOfVideoAdapter.clear();
        }
        praiseUserOfVideoAdapter.appendData(list);
    }

    @Override
    public void onLoadError() {
        super.onLoadError();
        hideLoadingView();
    }

    /**
     * Treats a response as having no data when it, its data or its users list is missing or empty,
     * or when its status is not STATUS_SUCCESS, and then disables load-more. On refresh it clears
     * the list and shows the subclass's getEmptyText with an image. On load-more it shows the
     * no-more hint for an empty users list, or the server errmsg for a failed status that still
     * has users. When result or data is null it shows the request-failed text.
     */
    @SuppressWarnings("deprecation")
    protected boolean noData(UserListResponse result, boolean isRefresh) {
        if ((result == null || result.data == null || result.data.users == null || result.data.users.size() <= 0)
                || (result.status != BaseResponse.STATUS_SUCCESS)) {
            getListView().setPullLoadEnable(false);

            if (isRefresh) {
                praiseUserOfVideoAdapter.clear();
                praiseUserOfVideoAdapter.notifyDataSetChanged();
                getListView().setNoLoadFooterView(getEmptyText(), null);
                getListView().setFooterViewImage(true);
            } else if (result != null && result.data != null) {
                if (result.data.users == null || result.data.users.size() <= 0) {
                    getListView()
                            .setNoLoadFooterView(getResources().getString(R.string.xlistview_footer_hint_no_more), null);
                } else {
                    getListView().setNoLoadFooterView(result.errmsg, null);
                }
            } else {
                getListView().setNoLoadFooterView(getResources().getString(R.string._request_fail), null);
            }
            return true;
        }
        return false;
    }

    /**
     * Resets the cursor and loads the first page through loadData, with isRefresh set so
     * onLoadSuccess replaces the list. It does nothing until the list view exists.
     */
    public void doRefresh() {
        page = 1;
        maxs = "0";
        if (getListView() != null) {
            isRefresh = true;
            loadData();
        }
    }

    /**
     * Reloads on every resume, before the superclass handles it.
     */
    public void onResume() {
        doRefresh();
        super.onResume();
    }
}
