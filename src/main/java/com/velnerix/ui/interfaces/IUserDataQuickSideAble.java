package com.velnerix.ui.interfaces;

import com.velnerix.bean.UserBean;

import java.util.List;

/**
 * A list of users that a letter side bar can index and scroll.
 */
public interface IUserDataQuickSideAble {

    interface OnDataUpdateListener {
        void onUpdate(List<UserBean> list);
    }

    /**
     * Returns true when the data is already there to be read with getUseData; otherwise the
     * listener hears of it when it comes.
     */
    boolean setOnDataUpdateListener(OnDataUpdateListener listener);

    List<UserBean> getUseData();

    void smoothScrollToPositionFromTop(int position);
}
