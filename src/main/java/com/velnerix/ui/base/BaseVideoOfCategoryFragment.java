/*
 * Shows one category's videos in a pull-to-refresh list. initData reads the category id from the
 * activity's intent, binds a VideoListAdapter and starts a refresh. onLoadSuccess then skips empty
 * pages that are not the last, and when needBigVideo allows it moves the first video of a
 * refreshed page into the adapter's big-item slot. It appends the remaining videos and turns
 * load-more off at end_page. Paging state is currentPage plus the maxs cursor: refresh resets them
 * to 1 and "0", and load-more advances the page and copies maxs from the last stored response.
 */
package com.velnerix.ui.base;

import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;

import com.velnerix.adapter.VideoListAdapter;
import com.velnerix.bean.BaseResponse;
import com.velnerix.bean.MediaBean;
import com.velnerix.bean.VideosListResponse;
import com.velnerix.huangfeng.R;
import com.velnerix.ui.interfaces.IRefreshable;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class BaseVideoOfCategoryFragment extends BaseListFragment<VideosListResponse> implements IRefreshable {
    public static final String TAG = "BaseVideoOfCategoryFragment";

    protected int currentPage = 1;//1,2,3
    protected String maxs = "0";
    protected String categoryId;
    private VideoListAdapter videoListAdapter;
    /**
     * Last response seen, including skipped empty pages; initLoadMoreParams takes the next maxs
     * from it.
     */
    private VideosListResponse result;

    @Override
    public void initData() {
        categoryId = getActivity().getIntent().getStringExtra("category_id");
        getNavigationBar().setVisibility(View.GONE);

        videoListAdapter = new VideoListAdapter(getActivity(), getLiveMarkVis());
        getListView().setPullRefreshEnable(true);
        getListView().setPullLoadEnable(false);
        getListView().setVerticalScrollBarEnabled(false);
        getListView().setAdapter(videoListAdapter);

        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Posts a Boolean on the default EventBus on every scroll callback, telling
                // whether the list sits at its top.
                EventBus.getDefault().post(isAdapterViewAttach(absListView));
            }
        });
        setLoadingView();
        refresh();
    }

    protected boolean getLiveMarkVis() {
        return true;
    }

    /**
     * False only when the first child's top is above the list's top, e.g. top -12; a null or empty
     * view, or a top of 0, gives true.
     */
    public boolean isAdapterViewAttach(AbsListView view) {
        return !(view != null && view.getChildCount() > 0 && (view.getChildAt(0).getTop() < 0));
    }

    @Override
    public void initLoadMoreParams() {
        currentPage++;
        if (result != null && result.data != null) {
            maxs = result.data.maxs;
        }
    }

    @Override
    public void initRefreshParams() {
        currentPage = 1;
        maxs = "0";
    }

    @Override
    public Class getClazz() {
        return VideosListResponse.class;
    }

    /**
     * When true, a refresh moves the first video of the page into the adapter as its single big
     * item.
     */
    protected boolean needBigVideo() {
        return true;
    }

    @Override
    public void onLoadSuccess(VideosListResponse responseBean, boolean isRefresh) {
        //防止连续空数据2页内容，不会提示到底部
        if (responseBean != null && responseBean.data != null && responseBean.data.videos != null && responseBean.data.videos.size() == 0 &&
                !responseBean.data.end_page) {
            // Skipped page: on a refresh the rows are still cleared, no footer is set,
            // hideLoadingView does not run, and onLoadMore asks for the next page.
            result = responseBean;
            if (isRefresh) {
                videoListAdapter.clear();
                videoListAdapter.clearBigItems();
            }
            onLoadMore();
            return;
        }
        hideLoadingView();
        try {
            result = responseBean;
            if (noData(result, isRefresh)) {
                return;
            }
        } catch (Exception e) {

        }

        try {
            if (isRefresh) {
                videoListAdapter.clear();
                videoListAdapter.clearBigItems();
                getListView().setLastRefreshTime(System.currentTimeMillis());
                if (needBigVideo()) {
                    // Example: a refresh with 10 videos yields 1 big item and 9 appended rows.
                    MediaBean big = result.data.videos.remove(0);
                    ArrayList<MediaBean> items = new ArrayList<>();
                    items.add(big);
                    videoListAdapter.setBigItems(items);
                }
                getListView().setPullLoadEnable(true);
            }

            videoListAdapter.appendData(result.data.videos);
            if (result.data.end_page) {
                getListView().setPullLoadEnable(false);
                getListView().setNoLoadFooterView(getResources().getString(R.string.xlistview_footer_hint_no_more), null);
                getListView().setFooterViewImage(false);
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void onLoadError() {
        super.onLoadError();
        hideLoadingView();
    }

    /**
     * Returns true, with load-more off and a footer set, for a null, data-less, video-less, empty
     * or non-success response. A refresh clears all rows and shows the empty-video text with its
     * image. A load-more shows the no-more text for an empty list, the server errmsg for a failed
     * non-empty one, or the request-failure text when response or data is null. Otherwise it hides
     * fl_content and returns false.
     */
    protected boolean noData(VideosListResponse response, boolean isRefresh) {
        if (response == null || response.data == null || response.data.videos == null || response.data.videos.size() <= 0 || response.status != BaseResponse.STATUS_SUCCESS) {
            getListView().setPullLoadEnable(false);
            if (isRefresh) {
                videoListAdapter.clear();
                videoListAdapter.clearBigItems();
                videoListAdapter.notifyDataSetChanged();
                getListView().setNoLoadFooterView(getResources().getString(R.string._video_empty), null);
                getListView().setFooterViewImage(true);
            } else if (response != null && response.data != null) {
                if (response.data.videos == null || response.data.videos.size() <= 0) {
                    getListView().setNoLoadFooterView(getResources().getString(R.string.xlistview_footer_hint_no_more), null);
                    getListView().setFooterViewImage(false);
                } else {
                    getListView().setNoLoadFooterView(response.errmsg, null);
                }
            } else {
                getListView().setNoLoadFooterView(getResources().getString(R.string._request_fail), null);
            }
            return true;
        }
        getFl_content().setVisibility(View.GONE);
        return false;
    }

    /**
     * category_id is re-read on each call; an empty one goes to noData(null, ...) without any
     * request, which on a refresh clears the list and shows the empty text.
     */
    public void doRefresh() {
        if (getActivity() != null) {
            categoryId = getActivity().getIntent().getStringExtra("category_id");
            if (TextUtils.isEmpty(categoryId)) {
                noData(null, isRefresh);
                return;
            }
            maxs = "0";
            currentPage = 1;
            if (getListView() != null) {
                // Marked as a refresh before loadData; nothing loads while the list view is still
                // null.
                isRefresh = true;
                loadData();
            }
        }
    }

    @Override
    public void refresh() {
        doRefresh();
    }

}
