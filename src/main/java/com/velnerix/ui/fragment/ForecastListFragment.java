/*
 * Shows a category's forecast videos, preceded by the user's subscribed forecasts when logged in,
 * with the category id read from the host activity's intent. When logged in, loadData sends a
 * subscribe-forecast request whose result goes to subs. Unless a main request is already pending,
 * it also sends a main request paged by the maxs cursor. updateData then renders subs followed by
 * the accumulated forecasts. Empty pages that are not the last are skipped by loading the next
 * one, failures get up to two retries after 200 ms, and successful subscribe or cancel events
 * trigger a refresh.
 */
package com.velnerix.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;

import com.velnerix.adapter.BaseListAdapter;
import com.velnerix.adapter.ForecastBigAdapter;
import com.velnerix.base.UserCenter;
import com.velnerix.bean.BaseResponse;
import com.velnerix.bean.MediaBean;
import com.velnerix.bean.VideosListResponse;
import com.velnerix.bean.event.OptVideoResultEvent;
import com.velnerix.huangfeng.R;
import com.velnerix.manager.HttpManager;
import com.velnerix.network.OkParams;
import com.velnerix.network.OnRequestListener;
import com.velnerix.ui.base.BaseListFragment;
import com.velnerix.ui.interfaces.IRefreshable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ForecastListFragment extends BaseListFragment<VideosListResponse> implements IRefreshable {

    private ForecastBigAdapter mAdapter;
    /**
     * Paging cursor sent as maxs; "0" starts from the beginning, and each response supplies the
     * next value.
     */
    private String maxs = "0";
    /**
     * Set by onRefresh and cleared after a successful update; while it is set, a failed or empty
     * response clears the forecasts instead of showing a footer message.
     */
    private boolean needClearDataOnRefresh = false;
    private List<MediaBean> forecasts;
    /**
     * Subscribed forecasts; null when logged out, or until the subscribe request of the current
     * load succeeds.
     */
    private List<MediaBean> subs;

    public String getCategoryId() {
        // Returns an empty string when detached, and getStringExtra gives null when the extra is
        // missing; loadData treats both as having no category.
        return getActivity() == null?"":getActivity().getIntent().getStringExtra("category_id");
    }

    /**
     * 设置adapter
     * 子类可覆盖此逻辑，然后返回实际加载的adapter
     */
    @Override
    public BaseListAdapter getListAdapter() {
        if (mAdapter == null) {
            mAdapter = new ForecastBigAdapter(getActivity());
            forecasts = new ArrayList<>();
        }
        return mAdapter;
    }

    @Override
    public void initView() {
        super.initView();
        getNavigationBar().setVisibility(View.GONE);
        getListView().setPullLoadEnable(true);
        setEmptyText(R.string._forecast_live_empty);
    }

    @Override
    public void initData() {
        super.initData();
        setLoadingView();
        retryCount = 0;
        refresh();
    }

    @Override
    public void loadData() {
        if (getActivity() == null) {
            return;
        }
        if (noNetwork()) {
            return;
        }
        // Without a category nothing is requested: HomePageFragment refreshes once it has one.
        if (TextUtils.isEmpty(getCategoryId())) {
            return;
        }
        if(UserCenter.isLogin()) {
            // Dropped first so an old subscribed list is not shown if this request fails; the two
            // requests finish independently, and updateData shows whatever has arrived.
            subs = null;
            String subscribe_forecast = String.format(Locale.getDefault(), "/videos/category/%s/subscribe-forecast", getCategoryId());
            HttpManager.loadData("get",subscribe_forecast, null, new OnRequestListener<VideosListResponse>() {
                @Override
                public void loadDataSuccess(VideosListResponse r) {
                    if(r != null && r.isSuccess()) {
                        subs = r.data.videos;
                        updateData(subs, true, true,false);
                    }
                }

                @Override
                public void loadDataError(Throwable tr) {

                }
            }, getClazz());
        }
        hideEmptyView();
        // Only the main request is guarded against overlap; the subscribe request above goes out
        // on every call.
        if (!isRequesting) {
            if (isRefresh) {
                initRefreshParams();
            } else {
                initLoadMoreParams();
            }
            isRequesting = true;
            HttpManager.loadData(getMethod(), getUrl(), getParams(), this, getClazz());
        }
    }

    @Override
    public OkParams getParams() {
        if(isRefresh) {
            maxs = "0";
        }
        OkParams params = new OkParams();
        params.put("maxs", maxs);
        return params;
    }

    @Override
    public String getUrl() {
        return String.format(Locale.getDefault(),"/videos/category/%s/forecast", getCategoryId());
    }

    @Override
    public Class getClazz() {
        return VideosListResponse.class;
    }

    private int retryCount;
    /**
     * Example: retryCount goes from 0 to 1 on the first error and from 1 to 2 on the second, so a
     * third consecutive error is not retried.
     */
    private static final int MaxRetryCount = 2;
    @Override
    public void onLoadError() {
        super.onLoadError();
        noData(null, isRefresh);

        if(retryCount < MaxRetryCount) {
            retryCount++;
            // Retries after 200 ms through loadData, which chooses refresh or load-more from
            // isRefresh at that moment.
            new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    loadData();
                }
            }.sendEmptyMessageDelayed(0, 200);
        }
    }

    @Override
    public void onLoadSuccess(VideosListResponse t, boolean isRefresh) {
        // A page with no videos that is not the last one is skipped: the returned cursor is kept
        // and the next page is requested at once.
        if (t != null && t.data != null && t.data.videos != null
                && t.data.videos.size() == 0 && !t.data.end_page) {
            maxs = t.data.maxs;
            // This path bypasses the usual clear in updateData, so a refresh clears the forecasts
            // here.
            if (isRefresh) {
                forecasts.clear();
            }
            onLoadMore();
        } else {
            hideLoadingView();
            retryCount = 0;
            try {
                if (noData(t, isRefresh)) {
                    return;
                }
            } catch (Exception e) {
                // mAdapter 为null，正常运行的时候，不会有问题
            }

            try {
                maxs = t.data.maxs;
                if (isRefresh) {
                    // A refresh replaces the forecasts and re-enables pull-to-load that an earlier
                    // end page or empty result turned off; load-more appends instead.
                    updateData(t.data.videos, false, false,false);
                    getListView().setPullLoadEnable(true);
                } else {
                    updateData(t.data.videos, true,  false, false);
                }
                needClearDataOnRefresh = false;
                if (t.data.end_page) {
                    getListView().setPullLoadEnable(false);
                    getListView().setNoLoadFooterView(getResources().getString(R.string.xlistview_footer_hint_no_more), null);
                    getListView().setFooterViewImage(false);
                }

            } catch (Exception e) {
                // mAdapter 为null，正常运行的时候，不会有问题
            }
        }

    }

    /**
     * Disables pull-to-load and returns true when there is nothing to add: no response, no data,
     * no videos or a non-success status. During a plain load-more it only changes the footer: the
     * no-more hint for an empty list, errmsg for a failed status, or the empty view when data is
     * missing. A refresh, or a pending one, clears the forecasts but keeps subs.
     */
    private boolean noData(VideosListResponse result, boolean isRefresh) {
        if (result == null || result.data == null
                || result.data.videos.size() <= 0 || result.status != BaseResponse.STATUS_SUCCESS) {
            getListView().setPullLoadEnable(false);

            if (!isRefresh && !needClearDataOnRefresh) {
                if (result != null && result.data != null) {
                    if (result.data.videos.size() <= 0) {
                        getListView().setNoLoadFooterView(getResources().getString(R.string.xlistview_footer_hint_no_more), null);
                        getListView().setFooterViewImage(false);
                    } else {
                        getListView().setNoLoadFooterView(result.errmsg, null);
                    }
                } else {
                    showEmptyView();
                }
            } else {
                updateData(null, false,  false, true);
            }
            return true;
        }
        return false;
    }

    /**
     * With isSubs true it only re-renders; otherwise isClear or a non-load-more call empties
     * forecasts before list is appended. The adapter gets subs then forecasts, or forecasts alone
     * while subs is null, and the empty view follows the adapter's emptiness. The method is
     * synchronized on the fragment because both request paths call it.
     */
    private synchronized void updateData(List<MediaBean> list, boolean isLoadMore, boolean isSubs, boolean isClear) {
        if(!isSubs) {
            if(isClear || !isLoadMore) {
                forecasts.clear();
            }
            if(list != null) forecasts.addAll(list);
        }
        if(mAdapter != null) {
            if(subs != null) {
                mAdapter.setDatas(subs);
                mAdapter.appendData(forecasts);
            } else {
                mAdapter.setDatas(forecasts);
            }
        }
        if(mAdapter == null || mAdapter.isEmpty()) {
            showEmptyView();
        } else {
            hideEmptyView();
        }
    }

    @Override
    public void showEmptyView() {
        // The footer doubles as the empty view and is set only when the adapter has no rows, so it
        // is skipped while subscribed items are shown.
        if(mAdapter == null || mAdapter.isEmpty()) {
            getListView().setNoLoadFooterView(getActivity().getString(R.string._forecast_live_empty), null);
            getListView().setFooterViewImage(true);
        }
    }

    @Override
    public void hideEmptyView() {
        getListView().setNoLoadFooterView(null, null);
        getListView().setFooterViewImage(false);
    }

    @Override
    public void refresh() {
        if(getActivity() != null) {
            onRefresh();
        }
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        // Marks the refresh so that a failed or empty response wipes the old forecasts.
        needClearDataOnRefresh = true;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEventSubForecast(OptVideoResultEvent event) {
        // Only a successful subscribe or cancel reloads, and the reload also fetches the
        // subscribed list again.
        if(event.isSuccess) {
            switch (event.type){
                case OptVideoResultEvent.Type_Sub_Submit:
                case OptVideoResultEvent.Type_Sub_Cancel:
                    refresh();
                    break;
            }
        }
    }
}
