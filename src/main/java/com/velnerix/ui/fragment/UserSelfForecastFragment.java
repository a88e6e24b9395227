/*
 * Lists a user's forecast videos from "/videos/user/<userId>/forecast". Edit and delete buttons
 * appear only when isNotSelf is false. Delete asks for confirmation through VideoEngine with
 * forecast-specific text, and edit opens NewLiveAty in forecast mode. A DeleteVideoResultEvent
 * reloads the list on the main thread, and successful subscribe or cancel results reload it
 * through onEventSubForecast.
 */
package com.velnerix.ui.fragment;

import android.support.annotation.NonNull;

import com.velnerix.adapter.holder.VideoCellSmall;
import com.velnerix.bean.MediaBean;
import com.velnerix.bean.event.DeleteVideoResultEvent;
import com.velnerix.bean.event.OptVideoResultEvent;
import com.velnerix.engine.VideoEngine;
import com.velnerix.huangfeng.R;
import com.velnerix.ui.NewLiveAty;
import com.velnerix.ui.base.BaseVideoOfUserListFragment;

import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UserSelfForecastFragment extends BaseVideoOfUserListFragment {

    @Override
    protected VideoCellSmall.OnDeleteClickListener getOnVideoDeleteClickLister() {
        return new VideoCellSmall.OnDeleteClickListener() {
            @Override
            public void onDeleteClick(MediaBean bean) {
                // The extra string resource makes the confirmation text specific to forecasts; the
                // videos list calls the overload without it.
                new VideoEngine().deleteSelfVideoConfirm(getActivity(), bean, R.string._forecast_delete_confirm);
            }
        };
    }

    @Override
    protected VideoCellSmall.OnEditClickListener getOnVideoEditClickLister() {
        return new VideoCellSmall.OnEditClickListener() {
            @Override
            public void onEditClick(MediaBean bean) {
                // Opens NewLiveAty with TYPE_FORECAST and true for this bean. The videos list
                // passes TYPE_VIDEO instead.
                NewLiveAty.newInstance(getActivity(), NewLiveAty.TYPE_FORECAST, true, bean);
            }
        };
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventDeleteVideo(DeleteVideoResultEvent event) {
        // Any DeleteVideoResultEvent triggers a reload, including one raised from the videos list.
        doRefresh();
    }

    /**
     * No thread mode is given, so this runs on the posting thread. Only successful subscribe or
     * unsubscribe events reload the list.
     */
    @Subscribe
    public void onEventSubForecast(OptVideoResultEvent e) {
        if (e.isSuccess) {
            // Other OptVideoResultEvent types are ignored even when they succeed.
            switch (e.type) {
                case OptVideoResultEvent.Type_Sub_Submit:
                case OptVideoResultEvent.Type_Sub_Cancel:
                    doRefresh();
                    break;
            }
        }
    }

    @Override
    public String getUrl() {
        return String.format(Locale.getDefault(), "/videos/user/%s/forecast", userId);
    }

    @NonNull
    @Override
    protected String getEmptyText() {
        // The empty-list message depends on isNotSelf, with one string for the user's own list and
        // another for someone else's.
        return isNotSelf ? getResources().getString(R.string._forecast_self_empty_other) :
                getResources().getString(R.string._forecast_self_empty_self);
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
