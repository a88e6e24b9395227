package com.velnerix.ui.fragment;

import android.text.TextUtils;

import com.velnerix.base.UserCenter;
import com.velnerix.engine.FollowEngine;
import com.velnerix.huangfeng.R;

/**
 * The fans of a user: the "userId" of the host's intent, or the logged-in user when the host
 * gives none.
 */
public class PersonFansFragment extends BasePersonIQuickSideBarFragment {

    @Override
    public void initData() {
        super.initData();
        // Seeing one's own fans clears the new-fan tip.
        if (!isNotSelf) {
            FollowEngine.setFansNewTip(getActivity(), false);
        }
    }

    @Override
    public String getUrl() {
        return "/users/" + (TextUtils.isEmpty(userId) && UserCenter.isLogin() ? UserCenter.user().user_id : userId) + "/followers";
    }

    @Override
    public String getEmptyText() {
        return getResources().getString(isNotSelf && !TextUtils.isEmpty(userId) ? R.string._fans_empty_other : R.string._fans_empty_self);
    }
}
