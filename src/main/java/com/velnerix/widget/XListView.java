package com.velnerix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.velnerix.huangfeng.R;

/**
 * ListView with pull-down refresh and a load-more footer (pull up at the end or tap the footer).
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

    /**
     * When true, reaching the last row starts loading the next page by itself.
     */
    public static boolean sDirectLoading = true;

    private XListViewPull mPull;
    private OnScrollListener mScrollListener;

    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    public XListView(Context context) {
        this(context, null);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPull = new XListViewPull(this);
        super.setOnScrollListener(this);
    }

    public void setXListViewListener(IXListViewListener listener) {
        mPull.mListener = listener;
    }

    public void setPullRefreshEnable(boolean enable) {
        mPull.setPullRefreshEnable(enable);
    }

    public void setPullLoadEnable(boolean enable) {
        mPull.setPullLoadEnable(enable);
    }

    public void stopRefresh() {
        mPull.stopRefresh();
    }

    public void stopLoadMore() {
        mPull.stopLoadMore();
    }

    /**
     * Shows the refreshing header and calls onRefresh, as a pull would.
     */
    public void toRefreshing() {
        mPull.toRefreshing();
    }

    public void setRefreshText(int normalResId, int readyResId) {
        mPull.setRefreshText(normalResId, readyResId);
    }

    public void setRefreshTimeHide(boolean hide) {
        mPull.setRefreshTimeHide(hide);
    }

    public void setLastRefreshTime(long time) {
        mPull.setLastRefreshTime(time);
    }

    /**
     * Text shown in the footer while load-more is off (for example "no more"); null hides it.
     * The listener, if any, runs when that footer is tapped.
     */
    public void setNoLoadFooterView(String text, OnClickListener listener) {
        mPull.setNoLoadFooterView(text, listener);
    }

    public void setFooterViewImage(boolean show) {
        mPull.setFooterViewImage(show ? R.drawable.ic_default_logo : 0);
    }

    public void setFooterViewImage(int resId) {
        mPull.setFooterViewImage(resId);
    }

    public void setFooterBackground(int resId) {
        mPull.setFooterBackground(resId);
    }

    public View getmHeaderView() {
        return mPull.getHeaderView();
    }

    @Override
    public boolean removeHeaderView(View v) {
        if (v == mPull.getHeaderView()) {
            // Without its header the list can no longer be pulled to refresh.
            mPull.setPullRefreshEnable(false);
        }
        return super.removeHeaderView(v);
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        mScrollListener = l;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return mPull.onTouchEvent(ev) || super.onTouchEvent(ev);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (mScrollListener != null) {
            mScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        mPull.onScroll(firstVisibleItem, visibleItemCount, totalItemCount);
        if (mScrollListener != null) {
            mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }
}
