/*
 * Shows the current user's recent videos, read from locally stored VideoObject rows filtered by
 * user_id rather than from the network. The rows are converted by VideoEngine.toVideoBeanList and
 * fed to a VideoListAdapter, with pull-to-refresh and load-more turned off. Login state decides
 * which view is visible: the list, or the content frame holding the login hint. initData sets this
 * at start, and onEventLogin switches it on later events. The fragment is registered with EventBus
 * from onCreate to onDestroy, and deletion events, login success, becoming visible and doRefresh
 * all end in loadData. While the user scrolls, it posts a Boolean saying whether the list is at
 * its top.
 */
package com.velnerix.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnerix.adapter.VideoListAdapter;
import com.velnerix.adapter.holder.VideoCellSmall;
import com.velnerix.base.UserCenter;
import com.velnerix.bean.MediaBean;
import com.velnerix.bean.event.DeleteRecentVideoResultEvent;
import com.velnerix.bean.event.LoginStateEvent;
import com.velnerix.engine.VideoEngine;
import com.velnerix.huangfeng.R;
import com.velnerix.pojo.VideoObject;
import com.velnerix.ui.base.BaseListFragment;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UserRecentVideosFragment extends BaseListFragment {

    /**
     * Hint panel inflated in initView and placed in the content frame; it is shown instead of the
     * list while logged out.
     */
    private View view;
    VideoListAdapter videoListAdapter;
    private List<VideoObject> recentVideos;

    private ImageView iv_err;
    private TextView tv_err;
    private Button btn_err;

    /**
     * With no thread mode set, the handler runs on the posting thread, so the view changes are
     * sent to the UI thread. The event is dropped if the fragment has no activity.
     */
    @Subscribe(priority = 0)
    public void onEventLogin(final LoginStateEvent e) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (e.isSuccess) {
                        // 登录成功,隐藏未登陆提示
                        getListView().setVisibility(View.VISIBLE);
                        getFl_content().setVisibility(View.GONE);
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
        if (getListView() != null) {
            getListView().setPullRefreshEnable(false);
            getListView().setPullLoadEnable(false);
            getListView().setVerticalScrollBarEnabled(false);
        }

        view = View.inflate(getActivity(), R.layout.layout_videolist_content_top, null);
        tv_err = (TextView) view.findViewById(R.id.tv_err);
        iv_err = (ImageView) view.findViewById(R.id.iv_logo);
        // The logo comes from the base module's resources, not this module's.
        iv_err.setImageResource(com.velnerix.base.R.drawable.ic_default_logo);
        btn_err = (Button) view.findViewById(R.id.btn_err);
        // The retry button is hidden, so the panel shows only the logo and text.
        btn_err.setVisibility(View.GONE);

        getFl_content().addView(view);
        getFl_content().setVisibility(View.GONE);
        getListView().setVisibility(View.VISIBLE);
    }

    @Override
    public void initData() {
        getNavigationBar().setVisibility(View.GONE);
        // The hint text is set here rather than in initView, which relies on initView having
        // already created tv_err.
        tv_err.setText(R.string._login_to_look);

        // Each cell's delete goes through VideoEngine's history confirmation, and the list reloads
        // when a DeleteRecentVideoResultEvent arrives.
        videoListAdapter = new VideoListAdapter<>(getActivity(), true,
                new VideoCellSmall.OnDeleteClickListener() {
                    @Override
                    public void onDeleteClick(MediaBean bean) {
                        new VideoEngine().deleteHistoryConfirm(getActivity(), bean);
                    }
                });
        getListView().setAdapter(videoListAdapter);

        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {

                // A Boolean is posted on every scroll callback, even when the value has not
                // changed, to whoever subscribes to Boolean events.
                EventBus.getDefault().post(isAdapterViewAttach(view));

            }
        });

        //去除默认的HeaderView
        getListView().removeHeaderView(getListView().getmHeaderView());
        if (UserCenter.isLogin()) {
            getFl_content().setVisibility(View.GONE);
            getListView().setVisibility(View.VISIBLE);
            doRefresh();
        } else {
            getListView().setVisibility(View.GONE);
            getFl_content().setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void loadData() {

        if (UserCenter.isLogin()) {
            // Reads only rows whose user_id equals the logged-in user's id; the query is built by
            // string concatenation.
            recentVideos = VideoObject.getAll("user_id = '" + UserCenter.user().user_id + "'");
        }

        // With no rows, the adapter is cleared and the footer shows the "no recent video" text
        // with the default logo instead of a list.
        if (recentVideos != null && recentVideos.size() > 0) {
            if (videoListAdapter != null) {
                videoListAdapter.setDatas(VideoEngine.toVideoBeanList(recentVideos));
            }
            if (getListView() != null) {
                getListView().setPullLoadEnable(false);
            }
        } else {
            if (videoListAdapter != null) {
                videoListAdapter.clear();
                videoListAdapter.notifyDataSetChanged();
            }

            if (getListView() != null) {
                getListView().setNoLoadFooterView(getActivity().getString(R.string._hint_not_recent_video), null);
                getListView().setFooterViewImage(com.velnerix.base.R.drawable.ic_default_logo);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }


    /**
     * Returns true when the first visible child's top edge is at or below the list's top, or when
     * the list is null or has no children. For example, a child top of 0 gives true and -12 gives
     * false.
     */
    public boolean isAdapterViewAttach(AbsListView listView) {
        if (listView != null && listView.getChildCount() > 0) {
            return listView.getChildAt(0).getTop() >= 0;
        }
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(DeleteRecentVideoResultEvent event) {
        loadData();
    }

    public void doRefresh(){
        // Only rereads the local store; no network request is made.
        loadData();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Reloads every time the fragment is marked visible to the user, so deletions or watches
        // made elsewhere appear.
        if (isVisibleToUser){
            doRefresh();
        }
    }
}
