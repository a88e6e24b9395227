/*
 * Mirrors the list's users into a sorted local list for a quick side bar once a data-update
 * listener is attached. Until setOnDataUpdateListener runs, list is null and updateData defers to
 * the superclass. After that, each update replaces or extends the local list, sorts it, notifies
 * the listener, hands it to the adapter and scrolls back to where the view was.
 */
package com.velnerix.ui.fragment;

import com.velnerix.bean.UserBean;
import com.velnerix.ui.base.BasePersonInfoListFragment;
import com.velnerix.ui.interfaces.IUserDataQuickSideAble;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class BasePersonIQuickSideBarFragment extends BasePersonInfoListFragment implements IUserDataQuickSideAble  {

    private List<UserBean> list;
    private OnDataUpdateListener onDataUpdateListener;

    @Override
    public boolean setOnDataUpdateListener(OnDataUpdateListener onDataUpdateListener) {
        this.onDataUpdateListener = onDataUpdateListener;
        // Returns false only on the call that creates the local list, and true on every later
        // call.
        boolean result = true;
        if(list == null) {
            list = new ArrayList<UserBean>();
            result = false;
            if(praiseUserOfVideoAdapter != null) {
                List<UserBean> datas = praiseUserOfVideoAdapter.getList();
                if(datas != null && !datas.isEmpty()) {
                    // Seeds the new list from the data the adapter already shows; with isLoadMore
                    // false, updateData clears the list first.
                    updateData(datas, false);
                }
            }
        }
        return result;
    }

    @Override
    public void smoothScrollToPositionFromTop(final int firstVisibleItem) {
        if(getListView() != null) {
            getListView().smoothScrollToPositionFromTop(firstVisibleItem, 0);
        }
    }

    @Override
    public List<UserBean> getUseData() {
        return list;
    }

    @Override
    protected void updateData(List<UserBean> users, boolean isLoadMore) {
        if(list != null) {
            if(!isLoadMore) {
                list.clear();
            }
            list.addAll(users);
            if(!list.isEmpty()) {
                Collections.sort(list);
            }
            if(onDataUpdateListener != null) {
                onDataUpdateListener.onUpdate(list);
            }

            // 获取第一个可见view的位置
            int firstVisiblePosition = getListView().getFirstVisiblePosition();
            // The first visible position is read before the data swap so the scroll below can
            // return to it.
            praiseUserOfVideoAdapter.setDatas(list);
            getListView().smoothScrollToPositionFromTop(firstVisiblePosition, 0);
        } else {
            super.updateData(users, isLoadMore);
        }
    }

}
