package com.velnerix.ui.base;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velnerix.adapter.BaseListAdapter;
import com.velnerix.bean.BaseResponse;
import com.velnerix.huangfeng.R;
import com.velnerix.util.AndroidUtils;
import com.velnerix.widget.XListView;

/**
 * Base fragment for a list with pull-to-refresh and load-more, the XListView counterpart of
 * BaseXEListFragment. Subclasses supply the adapter (getListAdapter, or set it in initData), the
 * request (getUrl, getParams, getClazz) and their paging through initRefreshParams and
 * initLoadMoreParams, and get each page in onLoadSuccess or a failure in onLoadError.
 */
public class BaseListFragment<T extends BaseResponse> extends BaseTitleFragment<T> implements XListView.IXListViewListener {

    private XListView listview;
    private FrameLayout fl_content;
    private View new_main_layout;
    public boolean isRefresh = false;
    /**
     * Set while a request is in flight and cleared on success or error, so overlapping refresh and
     * load-more calls are dropped.
     */
    protected boolean isRequesting = false;

    @Override
    protected View onCreateFragmentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.base_list_layout, container, false);
    }

    @Override
    public void initView() {
        View view = getView();
        new_main_layout = view.findViewById(R.id.new_main_layout);
        fl_content = (FrameLayout) view.findViewById(R.id.fl_content);
        listview = (XListView) view.findViewById(R.id.listview);
        listview.setXListViewListener(this);
        // Load-more stays off until a subclass enables it once data has arrived.
        listview.setPullLoadEnable(false);
        listview.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void initData() {
        BaseListAdapter adapter = getListAdapter();
        if (adapter != null) {
            listview.setAdapter(adapter);
        }
    }

    public BaseListAdapter getListAdapter() {
        return null;
    }

    public XListView getListView() {
        return listview;
    }

    public View getNew_main_layout() {
        return new_main_layout;
    }

    public FrameLayout getFl_content() {
        return fl_content;
    }

    @Override
    public void onRefresh() {
        if (!isRequesting) {
            isRefresh = true;
        }
        loadData();
    }

    @Override
    public void onLoadMore() {
        if (!isRequesting) {
            isRefresh = false;
        }
        loadData();
    }

    /**
     * Without a network both indicators stop, a toast and the empty view show, and true is
     * returned.
     */
    protected boolean noNetwork() {
        if (getActivity() == null || AndroidUtils.isNetworkAvailable(getActivity())) {
            return false;
        }
        listview.stopRefresh();
        listview.stopLoadMore();
        hideLoadingView();
        Toast.makeText(getActivity(), R.string._text_no_net, Toast.LENGTH_SHORT).show();
        showEmptyView();
        return true;
    }

    @Override
    public void loadData() {
        if (getActivity() == null || noNetwork()) {
            return;
        }
        hideEmptyView();
        // The paging hooks run only for a request that is actually sent.
        if (!isRequesting) {
            if (isRefresh) {
                initRefreshParams();
            } else {
                initLoadMoreParams();
            }
            isRequesting = true;
            super.loadData();
        }
    }

    @Override
    public void loadDataError(Throwable t) {
        super.loadDataError(t);
        listview.stopLoadMore();
        listview.stopRefresh();
        isRequesting = false;
        onLoadError();
        isRefresh = false;
    }

    @Override
    public void loadDataSuccess(T response) {
        super.loadDataSuccess(response);
        listview.stopLoadMore();
        listview.stopRefresh();
        isRequesting = false;
        // onLoadSuccess gets the mode of the finished load; isRefresh is reset only afterwards.
        onLoadSuccess(response, isRefresh);
        isRefresh = false;
    }

    public void initRefreshParams() {
    }

    public void initLoadMoreParams() {
    }

    public void onLoadSuccess(T response, boolean isRefresh) {
    }

    public void onLoadError() {
    }

    protected void hideEmptyView() {
        View empty = getView() == null ? null : getView().findViewById(R.id.rl_empty);
        if (empty != null) {
            empty.setVisibility(View.GONE);
        }
    }

    public void showEmptyView() {
        View empty = getView() == null ? null : getView().findViewById(R.id.rl_empty);
        if (empty != null) {
            empty.setVisibility(View.VISIBLE);
        }
    }

    protected void setEmptyText(int strRes) {
        TextView tv_empty = getView() == null ? null : (TextView) getView().findViewById(R.id.tv_empty);
        if (tv_empty != null) {
            tv_empty.setText(strRes);
        }
    }
}
