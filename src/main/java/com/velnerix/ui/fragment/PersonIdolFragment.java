package com.velnerix.ui.fragment;

import android.text.TextUtils;

import com.velnerix.base.UserCenter;
import com.velnerix.huangfeng.R;

/**
 * The users that a user follows: the "userId" of the host's intent, or the logged-in user when
 * the host gives none.
 */
public class PersonIdolFragment extends BasePersonIQuickSideBarFragment {

    @Override
    public String getUrl() {
        return "/users/" + (TextUtils.isEmpty(userId) && UserCenter.isLogin() ? UserCenter.user().user_id : userId) + "/followings";
    }

    @Override
    public String getEmptyText() {
        return getResources().getString(isNotSelf && !TextUtils.isEmpty(userId) ? R.string._idol_empty_other : R.string._idol_empty_self);
    }
}
