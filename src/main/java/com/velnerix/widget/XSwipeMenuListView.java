/*
 * List with refresh and load-more whose rows slide left to show a button menu. setAdapter wraps
 * the given adapter in SwipeAdapter, which puts each item view in a SwipeRow whose menu is built
 * once from the item's view type. onTouchEvent finds the row under the finger, takes horizontal
 * drags away from the list and snaps the row open or shut. At most one row is recorded in
 * mOpenRow; the next touch, a button tap or rebinding that row closes it.
 */
package com.velnerix.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.velnerix.widget.swipemenulistview.SwipeMenu;
import com.velnerix.widget.swipemenulistview.SwipeMenuCreator;

/**
 * XListView whose rows slide left to reveal the buttons of a SwipeMenu made by the menu creator
 * for the row's view type.
 */
public class XSwipeMenuListView extends XListView {

    private SwipeMenuCreator mMenuCreator;
    private OnMenuItemClickListener mMenuItemClickListener;
    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;
    /**
     * Row under the finger at ACTION_DOWN; null on the header, the footer or no row.
     */
    private SwipeRow mTouchRow;
    private SwipeRow mOpenRow;
    private int mStartOffset;
    private boolean mSwiping;
    /**
     * Set when a down only closed the open menu, so the rest of that gesture is consumed.
     */
    private boolean mSwallow;
    private SwipeAdapter mSwipeAdapter;

    public interface OnMenuItemClickListener {
        void onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    public XSwipeMenuListView(Context context) {
        this(context, null);
    }

    public XSwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        mMenuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        mMenuItemClickListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mSwipeAdapter != null) {
            // The old wrapper stops listening to its adapter, so that adapter's changes no longer
            // reach this list.
            mSwipeAdapter.mAdapter.unregisterDataSetObserver(mSwipeAdapter.mObserver);
        }
        mSwipeAdapter = adapter == null ? null : new SwipeAdapter(adapter);
        super.setAdapter(mSwipeAdapter);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mSwiping = false;
                mSwallow = false;
                if (mOpenRow != null) {
                    // A touch anywhere but on the open menu's buttons only closes that menu.
                    mOpenRow.swipe(0);
                    mOpenRow = null;
                    mSwallow = true;
                    return true;
                }
                // pointToPosition gives -1 off any row and getChildAt then returns null; only
                // SwipeRows, never the header or footer, can be swiped.
                View child = getChildAt(pointToPosition((int) mDownX, (int) mDownY) - getFirstVisiblePosition());
                mTouchRow = child instanceof SwipeRow ? (SwipeRow) child : null;
                mStartOffset = mTouchRow == null ? 0 : mTouchRow.mOffset;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mSwallow) {
                    return true;
                }
                float dx = ev.getX() - mDownX;
                // A drag becomes a swipe once it passes the touch slop and is more horizontal than
                // vertical, e.g. dx 30 and dy 10 with a slop of 16.
                if (!mSwiping && mTouchRow != null && Math.abs(dx) > mTouchSlop
                        && Math.abs(dx) > Math.abs(ev.getY() - mDownY)) {
                    mSwiping = true;
                    // A copy sent as ACTION_CANCEL ends the list's own handling of the gesture,
                    // such as scrolling, pressing a row or pulling the header.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (mSwiping) {
                    // Moving left makes dx negative and the offset larger: start 0 and dx -40 give
                    // 40, which swipe clamps to the menu width.
                    mTouchRow.swipe(mStartOffset - (int) dx);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mSwallow) {
                    mSwallow = false;
                    return true;
                }
                if (mSwiping) {
                    mSwiping = false;
                    // Released past half the menu width the row opens fully, otherwise it closes;
                    // width 200 and offset 120 open it to 200.
                    boolean open = mTouchRow.mOffset > mTouchRow.mMenuView.getWidth() / 2;
                    mTouchRow.swipe(open ? mTouchRow.mMenuView.getWidth() : 0);
                    mOpenRow = open ? mTouchRow : null;
                    return true;
                }
                break;
        }
        // Touches that are not swipes reach XListView, and through it the pull header and footer.
        return super.onTouchEvent(ev);
    }

    /**
     * Frame holding the item view with the menu at its right edge; mOffset, from 0 to the menu
     * width, is how far the row is slid open.
     */
    private class SwipeRow extends FrameLayout {
        View mContent;
        final SwipeMenu mMenu;
        final LinearLayout mMenuView;
        int mPosition;
        int mOffset;

        SwipeRow(View content, SwipeMenu menu) {
            super(XSwipeMenuListView.this.getContext());
            mMenu = menu;
            mMenuView = menu.createView();
            for (int i = 0; i < mMenuView.getChildCount(); i++) {
                final int index = i;
                // Each button closes the row, clears mOpenRow and reports the row's position from
                // its last bind, the menu and the button's index.
                mMenuView.getChildAt(i).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        swipe(0);
                        mOpenRow = null;
                        if (mMenuItemClickListener != null) {
                            mMenuItemClickListener.onMenuItemClick(mPosition, mMenu, index);
                        }
                    }
                });
            }
            addView(mMenuView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.RIGHT));
            setContent(content);
        }

        void setContent(View content) {
            if (mContent != null) {
                removeView(mContent);
            }
            mContent = content;
            ViewGroup.LayoutParams lp = content.getLayoutParams();
            // The item view goes in at index 0, under the menu, at full width and with its own
            // layout height, or wrapping its content when it has no params.
            addView(content, 0, new LayoutParams(LayoutParams.MATCH_PARENT, lp == null ? LayoutParams.WRAP_CONTENT : lp.height));
            swipe(0);
        }

        /**
         * Slides the content left by offset pixels, bringing the menu in from the right edge.
         */
        void swipe(int offset) {
            int width = mMenuView.getWidth();
            // Clamped to 0 through width: width 200 and offset 50 put the content at -50 and the
            // menu at 150, so 50 px of the menu show.
            mOffset = Math.max(0, Math.min(offset, width));
            mContent.setTranslationX(-mOffset);
            // Before the first layout the width is 0, so the menu is simply hidden.
            mMenuView.setVisibility(width == 0 && mOffset == 0 ? INVISIBLE : VISIBLE);
            mMenuView.setTranslationX(width - mOffset);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            // Reapplies the offset after layout, when the menu's width may have changed.
            swipe(mOffset);
        }
    }

    private class SwipeAdapter extends BaseAdapter {
        private final ListAdapter mAdapter;
        /**
         * Passes the inner adapter's change and invalidation notices on to the list through this
         * wrapper.
         */
        private final DataSetObserver mObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        };

        SwipeAdapter(ListAdapter adapter) {
            mAdapter = adapter;
            adapter.registerDataSetObserver(mObserver);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Only SwipeRows are returned, so any recycled view is one; its old item view is
            // offered to the inner adapter for reuse.
            SwipeRow row = (SwipeRow) convertView;
            View content = mAdapter.getView(position, row == null ? null : row.mContent, parent);
            if (row == null) {
                // A menu is made only for a new row; since view types are passed through, a
                // recycled row goes only to items of the same type, so its menu still fits.
                SwipeMenu menu = new SwipeMenu(getContext());
                menu.setViewType(mAdapter.getItemViewType(position));
                if (mMenuCreator != null) {
                    mMenuCreator.create(menu);
                }
                row = new SwipeRow(content, menu);
            } else if (row.mContent != content) {
                row.setContent(content);
            }
            // A recycled row that was open is closed and no longer counted as open.
            if (row == mOpenRow) {
                mOpenRow = null;
            }
            row.mPosition = position;
            row.swipe(0);
            return row;
        }

        @Override
        public int getCount() {
            return mAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mAdapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mAdapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return mAdapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount();
        }

        @Override
        public boolean isEnabled(int position) {
            return mAdapter.isEnabled(position);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return mAdapter.areAllItemsEnabled();
        }
    }
}
