/*
 * Lists a user's uploaded videos from "/videos/user/<userId>", sending the current page and a
 * fixed "nbr" of "10" with each request. Edit and delete buttons appear only when isNotSelf is
 * false. Delete uses VideoEngine's default self-video confirmation, and edit opens NewLiveAty with
 * TYPE_VIDEO. A DeleteVideoResultEvent reloads the list on the main thread.
 */
package com.velnerix.ui.fragment;

import android.support.annotation.NonNull;

import com.velnerix.adapter.holder.VideoCellSmall;
import com.velnerix.bean.MediaBean;
import com.velnerix.bean.event.DeleteVideoResultEvent;
import com.velnerix.engine.VideoEngine;
import com.velnerix.huangfeng.R;
import com.velnerix.network.OkParams;
import com.velnerix.ui.NewLiveAty;
import com.velnerix.ui.base.BaseVideoOfUserListFragment;

import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UserSelfVideosFragment extends BaseVideoOfUserListFragment {

    @Override
    protected VideoCellSmall.OnDeleteClickListener getOnVideoDeleteClickLister() {
        return new VideoCellSmall.OnDeleteClickListener() {
            @Override
            public void onDeleteClick(MediaBean bean) {
                // Unlike the forecast list, no message resource is passed, so the default
                // confirmation text is used.
                new VideoEngine().deleteSelfVideoConfirm(getActivity(), bean);
            }
        };
    }

    @Override
    protected VideoCellSmall.OnEditClickListener getOnVideoEditClickLister() {
        return new VideoCellSmall.OnEditClickListener() {
            @Override
            public void onEditClick(MediaBean bean) {
                // Same editor as the forecast list, but with TYPE_VIDEO instead of TYPE_FORECAST.
                NewLiveAty.newInstance(getActivity(), NewLiveAty.TYPE_VIDEO, true, bean);
            }
        };
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventDeleteVideo(DeleteVideoResultEvent event) {
        // The forecast list subscribes to the same event, so one delete reloads both lists when
        // both are registered.
        doRefresh();
    }

    @Override
    public String getUrl() {
        return String.format(Locale.getDefault(), "/videos/user/%s", userId);
    }

    @Override
    public OkParams getParams() {
        OkParams params = new OkParams();
        // currentPage comes from the base class, and "nbr" is always sent as "10" next to it.
        params.put("page", String.valueOf(currentPage));
        params.put("nbr", "10");
        return params;
    }

    @NonNull
    @Override
    protected String getEmptyText() {
        return isNotSelf ? getResources().getString(R.string._video_self_empty_other) :
                getResources().getString(R.string._video_self_empty_self);
    }

    @Override
    protected boolean isShowEditButton() {
        return !isNotSelf;
    }

    @Override
    protected boolean isShowDeleteButton() {
        return !isNotSelf;
    }

}
