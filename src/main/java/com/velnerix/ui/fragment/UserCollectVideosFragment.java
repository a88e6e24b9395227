/*
 * Lists the videos a user has favorited, from "/videos/user/<userId>/favors", with authors shown.
 * Delete buttons appear only when isNotSelf is false, and each delete goes through VideoEngine's
 * collect-removal confirmation. The empty-list text differs depending on isNotSelf.
 */
package com.velnerix.ui.fragment;

import android.support.annotation.NonNull;

import com.velnerix.adapter.holder.VideoCellSmall;
import com.velnerix.bean.MediaBean;
import com.velnerix.bean.event.OptVideoResultEvent;
import com.velnerix.engine.VideoEngine;
import com.velnerix.huangfeng.R;
import com.velnerix.ui.base.BaseVideoOfUserListFragment;

import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UserCollectVideosFragment extends BaseVideoOfUserListFragment {

    @Override
    public VideoCellSmall.OnDeleteClickListener getOnVideoDeleteClickLister() {
        return new VideoCellSmall.OnDeleteClickListener() {
            @Override
            public void onDeleteClick(MediaBean bean) {
                new VideoEngine().deleteCollectConfirm(getActivity(), bean);
            }
        };
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventOptVideo(OptVideoResultEvent event) {
        // Any OptVideoResultEvent reloads the list on the main thread, whatever its type or
        // success flag; the forecast list checks both before reloading.
        doRefresh();
    }

    @Override
    protected boolean showAuthor() {
        return true;
    }

    @Override
    public String getUrl() {
        return String.format(Locale.getDefault(), "/videos/user/%s/favors", userId);
    }

    @NonNull
    @Override
    protected String getEmptyText() {
        return isNotSelf ? getResources().getString(R.string._video_collect_empty_other) :
                getResources().getString(R.string._video_collect_empty_self);

    }

    @Override
    protected boolean isShowDeleteButton() {
        return !isNotSelf;
    }

}
