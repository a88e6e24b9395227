/*
 * Expandable list that hands its touch and scroll events to an XListViewPull, which adds the
 * refresh header and load-more footer and calls the listener. A refresh or load lasts until the
 * owner calls stopRefresh or stopLoadMore.
 */
package com.velnerix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ExpandableListView;

/**
 * ExpandableListView with the pull-down refresh and load-more footer of XListView.
 */
public class XEListView extends ExpandableListView implements AbsListView.OnScrollListener {

    private XListViewPull mPull;

    public interface IXListViewListener extends XListView.IXListViewListener {
    }

    public XEListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPull = new XListViewPull(this);
        // This is the only scroll listener; a later setOnScrollListener call replaces it, and
        // mPull then no longer sees scrolls for automatic loading.
        setOnScrollListener(this);
    }

    public void setXListViewListener(IXListViewListener listener) {
        mPull.mListener = listener;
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

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The pull helper sees each event first; while it is resizing the header it returns true
        // and the list does not scroll.
        return mPull.onTouchEvent(ev) || super.onTouchEvent(ev);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        mPull.onScroll(firstVisibleItem, visibleItemCount, totalItemCount);
    }
}
