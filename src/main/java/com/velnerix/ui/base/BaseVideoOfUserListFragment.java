/*
 * Lists a user's videos in a pull-to-refresh list: either the logged-in user's own videos or
 * another user's, whose id is passed in the intent. isNotSelf, read from the intent, decides where
 * userId comes from and whether a missing login blocks loading. The own list shows a login prompt
 * in fl_content and loads only after a successful LoginStateEvent, while a list for another user
 * loads right away. Responses go through onLoadSuccess and noData much as in the category list but
 * without a big item. Subclasses supply the URL, the empty text and optional delete, edit and
 * author display.
 */
package com.velnerix.ui.base;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnerix.adapter.VideoListAdapter;
import com.velnerix.adapter.holder.VideoCellSmall;
import com.velnerix.base.UserCenter;
import com.velnerix.bean.BaseResponse;
import com.velnerix.bean.VideosListResponse;
import com.velnerix.bean.event.LoginStateEvent;
import com.velnerix.huangfeng.R;
import com.velnerix.manager.HttpManager;
import com.velnerix.network.OkParams;
import com.velnerix.ui.PersonalInfoAty;
import com.velnerix.util.AndroidUtils;
import com.velnerix.util.Utility;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public abstract class BaseVideoOfUserListFragment extends BaseListFragment<VideosListResponse> {
    public static final String TAG = "BaseVideoOfCategoryFragment";

    /**
     * Page counter; reset to 1 by initRefreshParams and incremented by initLoadMoreParams.
     */
    protected int currentPage = 1;//1,2,3
    /**
     * Cursor sent by getParams; set to "0" on refresh and to the last response's maxs on
     * load-more.
     */
    private String maxs = "0";
    protected String userId;

    private VideoListAdapter videoListAdapter;
    private VideosListResponse result;
    private Button btn_err;
    private ImageView iv_err;
    /**
     * Error panel inflated in initView and placed in fl_content; tv_err shows the login or
     * no-network text.
     */
    private View view;
    private TextView tv_err;
    /**
     * True when the intent's PersonalInfoAty.IsHideNavFlag extra is set; userId then comes from
     * the intent instead of UserCenter.
     */
    protected boolean isNotSelf;//true: getActivity().getIntent().getBooleanExtra("isHideNav", false);

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.base_video_fragment, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered before super so login events arrive for the whole span up to onDestroy, where
        // it unregisters.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * The view work is moved to the UI thread because the event may be posted from another thread,
     * and the event is dropped when no activity is attached. On success the own list adopts the
     * new user's id, shows the list and reloads; on failure the list is hidden and fl_content
     * shown.
     */
    @Subscribe(priority = 0)
    public void onEventLogin(final LoginStateEvent e) {
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (e.isSuccess) {
                        if (!isNotSelf) {
                            userId = UserCenter.user().user_id;
                        }
                        getListView().setPullRefreshEnable(true);
                        getListView().setVisibility(View.VISIBLE);
                        getFl_content().setVisibility(View.GONE);
                        setLoadingView();
                        doRefresh();
                    } else {
                        getListView().setVisibility(View.GONE);
                        getFl_content().setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    @Override
    public void initView() {
        super.initView();
        // Built once; fl_content keeps this prompt, with its button hidden, out of sight until
        // login is missing or the network is down.
        view = View.inflate(getActivity(), R.layout.layout_videolist_content_top, null);
        tv_err = (TextView) view.findViewById(R.id.tv_err);
        iv_err = (ImageView) view.findViewById(R.id.iv_logo);
        iv_err.setImageResource(com.velnerix.base.R.drawable.ic_default_logo);
        btn_err = (Button) view.findViewById(R.id.btn_err);
        btn_err.setVisibility(View.GONE);
        getFl_content().addView(view);
        getFl_content().setVisibility(View.GONE);
        getListView().setVisibility(View.VISIBLE);
    }

    @Override
    public void initData() {
        getNavigationBar().setVisibility(View.GONE);
        // Set before the doRefresh below, since loadData checks userId.
        isNotSelf = getActivity().getIntent().getBooleanExtra(PersonalInfoAty.IsHideNavFlag, false);
        if (isNotSelf) {
            userId = getActivity().getIntent().getStringExtra(PersonalInfoAty.UserIdFlag);
        } else {

            if (UserCenter.isLogin()) {
                userId = UserCenter.user().user_id;
            }
        }
        // The delete and edit hooks and their listeners are read only here, when the adapter is
        // built.
        videoListAdapter = new VideoListAdapter(getActivity(), isShowDeleteButton(), getOnVideoDeleteClickLister(), isShowEditButton(), getOnVideoEditClickLister());
        videoListAdapter.setShowAuthor(showAuthor());
        videoListAdapter.setShowMark(false);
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
                EventBus.getDefault().post(isAdapterViewAttach(absListView));
            }
        });

        tv_err.setText(R.string._login_to_look);
        // Own list without a logged-in user: paging is disabled and the login prompt replaces the
        // list until onEventLogin reverses this.
        if (!isNotSelf && (!UserCenter.isLogin() || UserCenter.user() == null)) {
            getListView().setPullRefreshEnable(false);
            getListView().setPullLoadEnable(false);
            getListView().setVisibility(View.GONE);
            getFl_content().setVisibility(View.VISIBLE);
        } else {
            setLoadingView();
            doRefresh();
            // Checked right after doRefresh: with no rows yet and no network, the prompt switches
            // to the no-network text.
            if (videoListAdapter.getCount() <= 0 && !AndroidUtils.isNetworkAvailable(getActivity())) {
                getListView().setPullLoadEnable(false);
                getListView().setVisibility(View.GONE);
                tv_err.setText(R.string._text_no_net);
                getFl_content().setVisibility(View.VISIBLE);
            }
        }
    }

    // 是否显示作者
    protected boolean showAuthor() {
        return false;
    }

    /**
     * True unless the first child has scrolled above the top; e.g. top -5 gives false, while top 0
     * or an empty list gives true.
     */
    public boolean isAdapterViewAttach(AbsListView view) {
        return !(view != null && view.getChildCount() > 0 && (view.getChildAt(0).getTop() < 0));
    }

    /**
     * Built from the maxs cursor, a null argument and Utility.getUt(); the endpoint comes from the
     * subclass's getUrl.
     */
    @Override
    public OkParams getParams() {
        return HttpManager.getCommonMaxsListParams(maxs, null, Utility.getUt());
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

    @Override
    public void loadData() {
        // The own list makes no request without a logged-in user; a list opened for others
        // ("isHideNav", e.g. search results) always loads.
        if (isNotSelf || !TextUtils.isEmpty(userId)) {
            super.loadData();
        }
    }


    /**
     * Unlike the category list, the empty-page skip applies only to load-more; an empty refresh
     * falls through to noData and shows getEmptyText.
     */
    @Override
    public void onLoadSuccess(VideosListResponse responseBean, boolean isRefresh) {
        //防止连续空数据2页内容，不会提示到底部
        if (!isRefresh && responseBean != null && responseBean.data != null && responseBean.data.videos != null && responseBean.data.videos.size() == 0
                && !responseBean.data.end_page) {
            result = responseBean;
            onLoadMore();
            return;
        }
        hideLoadingView();
        try {
            result = responseBean;
            // Failure cases end here with a footer from noData; exceptions thrown inside it are
            // swallowed.
            if (noData(result, isRefresh)) {
                return;
            }
        } catch (Exception e) {
        }

        try {
            if (isRefresh) {
                // A refresh replaces the rows and re-enables load-more, which the end_page check
                // below may switch off again.
                videoListAdapter.clear();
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

    @NonNull
    protected abstract String getEmptyText();

    /**
     * Same failure rules as the category list, except that a refresh shows the subclass's
     * getEmptyText and success leaves fl_content untouched. Example: a load-more page with a
     * failed status but 3 videos shows the server's errmsg.
     */
    protected boolean noData(VideosListResponse response, boolean isRefresh) {
        if (response == null || response.data == null || response.data.videos == null || response.data.videos.size() <= 0 || response.status != BaseResponse.STATUS_SUCCESS) {
            getListView().setPullLoadEnable(false);
            if (isRefresh) {
                videoListAdapter.clear();
                videoListAdapter.notifyDataSetChanged();
                getListView().setNoLoadFooterView(getEmptyText(), null);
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
        return false;
    }


    @Override
    public abstract String getUrl();

    /**
     * Default hooks show no delete or edit button and pass null listeners to the adapter.
     */
    protected VideoCellSmall.OnDeleteClickListener getOnVideoDeleteClickLister() {
        return null;
    }

    protected boolean isShowDeleteButton() {
        return false;
    }

    protected VideoCellSmall.OnEditClickListener getOnVideoEditClickLister() {
        return null;
    }

    protected boolean isShowEditButton() {
        return false;
    }

    /**
     * Resets the cursor and flags a refresh; loadData itself decides whether a request is made.
     */
    public void doRefresh() {
        maxs = "0";
        if (getListView() != null) {
            isRefresh = true;
            loadData();
        }
    }

    /**
     * Each switch to visible triggers another refresh, including repeated ones.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            doRefresh();
        }
    }

    /**
     * The inherited empty view appears only while the adapter has no rows, so loaded videos are
     * never covered by it.
     */
    @Override
    public void showEmptyView() {
        if (videoListAdapter.getCount() <= 0) {
            super.showEmptyView();
        }
    }
}
