/*
 * Hosts an XEListView with an expandable-list adapter and turns its pull-to-refresh and load-more
 * gestures into requests through the parent's loadData. onRefresh or onLoadMore chooses the
 * isRefresh mode. loadData checks the network, runs initRefreshParams or initLoadMoreParams and
 * keeps one request in flight through isRequesting. The success and error callbacks stop the
 * indicators, reset both flags and pass successful responses to onLoadSuccess. initView binds the
 * list before initData attaches the subclass's adapter, and isRequesting is protected so
 * subclasses can read or reset it.
 */
package com.velnerix.ui.base;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velnerix.bean.BaseResponse;
import com.velnerix.huangfeng.R;
import com.velnerix.util.AndroidUtils;
import com.velnerix.util.AnimationUtil;
import com.velnerix.widget.XEListView;

public class BaseXEListFragment<T extends BaseResponse> extends BaseTitleFragment<T> implements
        XEListView.IXListViewListener {

    private BaseExpandableListAdapter adapter;
    private XEListView listview;
    private FrameLayout fl_content;
    private TextView tv_empty;
    /**
     * Mode of the current request: true for refresh, false for load-more; reset to false after
     * each outcome.
     */
    public boolean isRefresh = false;
    // 公告Mark
    private TextView mMarkedToastTxtView;
    private View new_main_layout; // 主界面布局
    /**
     * Guards against overlapping requests; true from the start of super.loadData until
     * loadDataSuccess or loadDataError.
     */
    protected boolean isRequesting = false;
    private View empty;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateFragmentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.base_elist_layout, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * 子类别继承时,需要调用的方法 请求数据方法loadData(); *
     */

    @Override
    public void initView() {
        initListView(getView());
    }

    @Override
    public void initData() {
        // No adapter is attached when getListAdapter keeps its null default.
        adapter = getListAdapter();
        if (adapter != null) {
            listview.setAdapter(adapter);
        }
    }

    /**
     * ****BaseListUI *****
     */

    // 初始化ListView部分
    public void initListView(View view) {
        new_main_layout = view.findViewById(R.id.new_main_layout);
        mMarkedToastTxtView = (TextView) view.findViewById(R.id.marked_toast);
        fl_content = (FrameLayout) view.findViewById(R.id.fl_content);
        listview = (XEListView) view.findViewById(R.id.elistview);
        listview.setXListViewListener(this);
        listview.setPullLoadEnable(false);
        listview.setBackgroundColor(Color.TRANSPARENT);
    }

    public View getNew_main_layout() {
        return new_main_layout;
    }

    public XEListView getXListView() {
        return listview;
    }

    public BaseExpandableListAdapter getListAdapter() {
        return null;
    }

    @Override
    public void onRefresh() {
        // Only an idle list changes mode, so a refresh pulled during a load-more leaves that
        // request's mode intact and is then dropped by loadData.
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

    @Override
    public void loadData() {
        if (getActivity() != null) {
            // No network: the indicators stop, the loading view hides, a toast shows and the empty
            // view appears, with no request made.
            if (!AndroidUtils.isNetworkAvailable(getActivity())) {
                getXListView().stopRefresh();
                getXListView().stopLoadMore();
                hideLoadingView();
                Toast.makeText(getActivity(), getActivity().getString(R.string._text_no_net), Toast.LENGTH_SHORT).show();
                showEmptyView();
            } else {
                hideEmptyView();
                // Repeated gestures during a request are ignored here; parameters are prepared
                // only for the request that actually starts.
                if (!isRequesting) {
                    // refresh多次触发节约流量(loadmore防止误点击)和用户体验
                    if (isRefresh) {
                        initRefreshParams();
                    } else {
                        initLoadMoreParams();
                    }
                    isRequesting = true;
                    super.loadData();
                }
            }
        }
    }

    @Override
    public void loadDataError(Throwable t) {
        super.loadDataError(t);
        listview.stopLoadMore();
        listview.stopRefresh();
        isRequesting = false;
        isRefresh = false;
    }

    @Override
    public void loadDataSuccess(T responseBean) {
        super.loadDataSuccess(responseBean);
        listview.stopLoadMore();
        listview.stopRefresh();
        isRequesting = false;
        // The mode read here is the one set when the request began, because onRefresh and
        // onLoadMore leave it alone while a request runs.
        if (isRefresh) {
            onLoadSuccess(responseBean, true);
        } else {
            onLoadSuccess(responseBean, false);
        }
        isRefresh = false;
    }

    public void initRefreshParams() {
    }

    public void initLoadMoreParams() {
    }

    /**
     * Typed hook, empty by default, called after the indicators stop and isRequesting is cleared.
     */
    public void onLoadSuccess(T responseBean, boolean isRefresh) {
    }

    public XEListView getFragmentListView() {
        return this.getXListView();
    }

    /**
     * 显示公告Mark
     */
    public void markedToastAnimation(String content) {
        mMarkedToastTxtView.setClickable(false);
        if (getActivity() != null) {
            AnimationUtil.downAnimation(getActivity(), mMarkedToastTxtView, content);
        }

    }

    public FrameLayout getFl_content() {
        return fl_content;
    }

    public void setFl_content(FrameLayout fl_content) {
        this.fl_content = fl_content;
    }

    protected void hideEmptyView() {
        // Looked up afresh on each call; the null check tolerates layouts without rl_empty.
        empty = getView().findViewById(R.id.rl_empty);
        if (empty != null) {
            empty.setVisibility(View.GONE);
        }
    }

    public void showEmptyView() {
        empty = getView().findViewById(R.id.rl_empty);
        if (empty != null) {
            empty.setVisibility(View.VISIBLE);
        }
    }

    protected void setEmptyText(int strRes) {
        tv_empty = (TextView) getView().findViewById(R.id.tv_empty);
        if (tv_empty != null)
            tv_empty.setText(strRes);
    }
}
