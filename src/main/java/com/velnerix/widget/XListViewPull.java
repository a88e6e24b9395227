/*
 * Builds the refresh header and load-more footer as plain views, adds them to the given list, and
 * turns the touch and scroll events that the host list forwards into header height changes and
 * refresh or load starts. mRefreshing and mLoading record what runs; each start calls the listener
 * once, and the state lasts until the host calls stopRefresh or stopLoadMore. The footer row can
 * be hidden, but the footer itself stays in the list.
 */
package com.velnerix.widget;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velnerix.huangfeng.R;

/**
 * Pull-to-refresh header, load-more footer and their touch handling, shared by XListView,
 * XEListView and XSwipeMenuListView.
 */
class XListViewPull implements View.OnClickListener {

    /**
     * The header grows by the finger's travel divided by this, so a 90 px drag adds 50 px.
     */
    private static final float PULL_RATIO = 1.8f;

    private final ListView mList;
    private final LinearLayout mHeader;
    /** The list's header view; it wraps mHeader, since a list row of height 0 would be measured unbounded. */
    private final LinearLayout mHeaderWrap;
    private final TextView mHeaderHint;
    private final TextView mHeaderTime;
    private final ProgressBar mHeaderProgress;
    /**
     * 60 dp: a header pulled taller than this starts a refresh on release, and the header is held
     * at this height while refreshing.
     */
    private final int mHeaderContentHeight;
    private final LinearLayout mFooter;
    private final View mFooterRow;
    private final TextView mFooterHint;
    private final ImageView mFooterImage;
    private final ProgressBar mFooterProgress;
    /**
     * 50 dp of upward finger travel at the end of the list is needed to start loading on release.
     */
    private final int mLoadPullDelta;

    /**
     * Set directly by the host lists; while it is null, the refresh and load states still change
     * but nobody is told.
     */
    XListView.IXListViewListener mListener;
    private boolean mRefreshEnable = true;
    private boolean mLoadEnable = true;
    private boolean mRefreshing;
    private boolean mLoading;
    private boolean mTimeHidden;
    private int mNormalText = R.string.xlistview_header_hint_normal;
    private int mReadyText = R.string.xlistview_header_hint_ready;
    private long mLastRefreshTime;
    /**
     * With load-more off this text fills the footer; null hides the footer row unless a load is
     * running.
     */
    private String mNoLoadText;
    private View.OnClickListener mNoLoadListener;
    /**
     * -1 means no gesture is being tracked; it is set on ACTION_DOWN and reset on release.
     */
    private float mLastY = -1;
    /**
     * Upward finger travel summed while the last row is visible; compared with mLoadPullDelta on
     * release.
     */
    private float mPullUp;

    XListViewPull(ListView list) {
        mList = list;
        Context context = list.getContext();
        mHeaderContentHeight = dp(context, 60);
        mLoadPullDelta = dp(context, 50);

        mHeader = new LinearLayout(context);
        // Bottom gravity keeps the fixed-height content at the lower edge, so while the header is
        // shorter than the content its top part is cut off.
        mHeader.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        mHeaderWrap = new LinearLayout(context);
        // The inner layout starts 0 px high, so the header takes no room until pulled;
        // headerHeight and setHeaderHeight read and write this height.
        mHeaderWrap.addView(mHeader, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        LinearLayout headerRow = new LinearLayout(context);
        headerRow.setGravity(Gravity.CENTER);
        mHeaderProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        mHeaderProgress.setVisibility(View.GONE);
        headerRow.addView(mHeaderProgress);
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setGravity(Gravity.CENTER);
        texts.setPadding(dp(context, 8), 0, 0, 0);
        mHeaderHint = new TextView(context);
        mHeaderTime = new TextView(context);
        mHeaderTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        texts.addView(mHeaderHint);
        texts.addView(mHeaderTime);
        headerRow.addView(texts);
        mHeader.addView(headerRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mHeaderContentHeight));

        mFooter = new LinearLayout(context);
        mFooter.setOrientation(LinearLayout.VERTICAL);
        mFooter.setGravity(Gravity.CENTER_HORIZONTAL);
        mFooterImage = new ImageView(context);
        mFooterImage.setVisibility(View.GONE);
        mFooter.addView(mFooterImage);
        LinearLayout footerRow = new LinearLayout(context);
        footerRow.setGravity(Gravity.CENTER);
        mFooterProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        mFooterProgress.setVisibility(View.GONE);
        footerRow.addView(mFooterProgress);
        mFooterHint = new TextView(context);
        mFooterHint.setPadding(dp(context, 8), 0, 0, 0);
        footerRow.addView(mFooterHint);
        mFooterRow = footerRow;
        mFooter.addView(footerRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 50)));
        mFooter.setOnClickListener(this);

        // Header and footer are added as not selectable, so the list does not treat them as items;
        // the footer's own click listener still works.
        list.addHeaderView(mHeaderWrap, null, false);
        list.addFooterView(mFooter, null, false);
        updateHeader();
        updateFooter();
    }

    /**
     * Converts dp to pixels and truncates, e.g. 60 dp at density 2.0 gives 120 px.
     */
    private static int dp(Context context, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    View getHeaderView() {
        return mHeaderWrap;
    }

    /**
     * Returns true when the event was used for pulling the header, so the list must not scroll.
     */
    boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = ev.getRawY();
                mPullUp = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                // A move with no down seen first starts tracking here, so its dy is 0.
                if (mLastY < 0) {
                    mLastY = ev.getRawY();
                }
                float dy = ev.getRawY() - mLastY;
                mLastY = ev.getRawY();
                // The header changes height only while it is the first visible row and either is
                // already open or the finger moves down at the list top, so an open header also
                // shrinks when pushed up: height 30 and dy -20 give 30 + (int) -11.1 = 19.
                if (mRefreshEnable && mList.getFirstVisiblePosition() == 0
                        && (headerHeight() > 0 || (dy > 0 && atTop()))) {
                    setHeaderHeight(headerHeight() + (int) (dy / PULL_RATIO));
                    return true;
                }
                // Applies only when the last row is visible; dy is negative here, so subtracting
                // adds the upward travel.
                if (mLoadEnable && dy < 0 && mList.getLastVisiblePosition() >= mList.getCount() - 1) {
                    mPullUp -= dy;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mLastY = -1;
                // A header beyond content height starts a refresh only on ACTION_UP, not on
                // cancel; it then snaps to content height while refreshing, a refresh already
                // running included, or collapses to 0.
                if (headerHeight() > 0) {
                    if (!mRefreshing && ev.getActionMasked() == MotionEvent.ACTION_UP
                            && headerHeight() > mHeaderContentHeight) {
                        startRefresh();
                    }
                    setHeaderHeight(mRefreshing ? mHeaderContentHeight : 0);
                }
                // At density 2.0 the threshold is 100 px, so 120 px of upward travel starts
                // loading; startLoadMore still checks its own conditions.
                if (mPullUp > mLoadPullDelta) {
                    startLoadMore();
                }
                mPullUp = 0;
                break;
        }
        return false;
    }

    private boolean atTop() {
        // An empty list counts as at the top; otherwise the first child must not be above the top
        // padding.
        return mList.getChildCount() == 0 || mList.getChildAt(0).getTop() >= mList.getPaddingTop();
    }

    void onScroll(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Loads once the last item is on screen, but only when the list holds more than its header
        // and footer: 12 items with first 5 and 7 visible give 12 >= 12.
        if (XListView.sDirectLoading && totalItemCount > mList.getHeaderViewsCount() + mList.getFooterViewsCount()
                && firstVisibleItem + visibleItemCount >= totalItemCount) {
            startLoadMore();
        }
    }

    private int headerHeight() {
        // Reads the layout params, not the measured height, so it returns the last value set even
        // before the next layout.
        return mHeader.getLayoutParams().height;
    }

    private void setHeaderHeight(int height) {
        mHeader.getLayoutParams().height = Math.max(0, height);
        mHeader.requestLayout();
        updateHeader();
    }

    private void updateHeader() {
        Context context = mList.getContext();
        mHeaderProgress.setVisibility(mRefreshing ? View.VISIBLE : View.GONE);
        mHeaderHint.setText(mRefreshing ? R.string.xlistview_hint_loading
                : headerHeight() > mHeaderContentHeight ? mReadyText : mNormalText);
        if (mTimeHidden || mLastRefreshTime <= 0) {
            mHeaderTime.setVisibility(View.GONE);
        } else {
            mHeaderTime.setVisibility(View.VISIBLE);
            mHeaderTime.setText(context.getString(R.string.xlistview_header_last_time,
                    DateFormat.format("MM-dd HH:mm", mLastRefreshTime)));
        }
    }

    private void updateFooter() {
        mFooterProgress.setVisibility(mLoading ? View.VISIBLE : View.GONE);
        if (mLoading) {
            mFooterHint.setText(R.string.xlistview_hint_loading);
        } else if (mLoadEnable) {
            mFooterHint.setText(R.string.xlistview_footer_hint_normal);
        } else {
            mFooterHint.setText(mNoLoadText);
        }
        // Only the row is hidden; the footer and its image, which sits outside the row, stay in
        // the list.
        boolean shown = mLoading || mLoadEnable || mNoLoadText != null;
        mFooterRow.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    void toRefreshing() {
        if (mRefreshEnable && !mRefreshing) {
            // Scrolls to the first row so the opened header is on screen; the height is set after
            // startRefresh, so updateHeader shows the loading hint.
            mList.setSelection(0);
            startRefresh();
            setHeaderHeight(mHeaderContentHeight);
        }
    }

    private void startRefresh() {
        mRefreshing = true;
        updateHeader();
        if (mListener != null) {
            mListener.onRefresh();
        }
    }

    private void startLoadMore() {
        // No load starts while a refresh runs or a load is already under way, so repeated scroll
        // calls reach onLoadMore once until stopLoadMore.
        if (mLoadEnable && !mLoading && !mRefreshing) {
            mLoading = true;
            updateFooter();
            if (mListener != null) {
                mListener.onLoadMore();
            }
        }
    }

    void stopRefresh() {
        if (mRefreshing) {
            mRefreshing = false;
            // The end of the refresh becomes the last refresh time, which collapsing the header
            // then shows.
            mLastRefreshTime = System.currentTimeMillis();
            setHeaderHeight(0);
        }
    }

    void stopLoadMore() {
        if (mLoading) {
            mLoading = false;
            updateFooter();
        }
    }

    void setPullRefreshEnable(boolean enable) {
        mRefreshEnable = enable;
        if (!enable) {
            // A disabled header is collapsed at once; XListView.removeHeaderView relies on this.
            setHeaderHeight(0);
        }
    }

    void setPullLoadEnable(boolean enable) {
        mLoadEnable = enable;
        if (enable) {
            // Turning load-more back on drops the no-load text and listener, so
            // setNoLoadFooterView must be called again after the next disable.
            mNoLoadText = null;
            mNoLoadListener = null;
        }
        updateFooter();
    }

    void setNoLoadFooterView(String text, View.OnClickListener listener) {
        mNoLoadText = text;
        mNoLoadListener = listener;
        updateFooter();
    }

    void setFooterViewImage(int resId) {
        if (resId == 0) {
            mFooterImage.setVisibility(View.GONE);
        } else {
            mFooterImage.setImageResource(resId);
            mFooterImage.setVisibility(View.VISIBLE);
        }
    }

    void setFooterBackground(int resId) {
        mFooter.setBackgroundResource(resId);
    }

    void setRefreshText(int normal, int ready) {
        mNormalText = normal;
        mReadyText = ready;
        updateHeader();
    }

    void setRefreshTimeHide(boolean hide) {
        mTimeHidden = hide;
        updateHeader();
    }

    void setLastRefreshTime(long time) {
        mLastRefreshTime = time;
        updateHeader();
    }

    @Override
    public void onClick(View v) {
        // A footer tap starts loading when load-more is on; otherwise it goes to the no-load
        // listener, if any.
        if (mLoadEnable) {
            startLoadMore();
        } else if (mNoLoadListener != null) {
            mNoLoadListener.onClick(v);
        }
    }
}
