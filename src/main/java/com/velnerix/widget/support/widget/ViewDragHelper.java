/*
 * Passes each touch event to the support library's helper, unless customViewMoveGlobal is true. In
 * that mode trackGlobal follows raw screen coordinates itself: on DOWN it finds the top child and
 * asks to capture it, a MOVE past the touch slop starts the drag and each later move is reported,
 * and UP or CANCEL releases the view. The mode is checked again on every event.
 */
package com.velnerix.widget.support.widget;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * The support library's ViewDragHelper, plus a mode for views that move their whole window: when
 * the callback's customViewMoveGlobal() is true, a drag of a captured child is reported in screen
 * coordinates through onViewShouldDragToByGlobal instead of moving the child, because the finger's
 * position inside a window that follows it does not change.
 */
public class ViewDragHelper {

    /**
     * Extends the support callback, so the same object is also given to the wrapped helper.
     */
    public static abstract class Callback extends android.support.v4.widget.ViewDragHelper.Callback {

        public boolean customViewMoveGlobal() {
            return false;
        }

        /**
         * absoluteLeft/absoluteTop: where the dragged view is on the screen after moving by dx, dy.
         */
        public void onViewShouldDragToByGlobal(View changedView, int absoluteLeft, int absoluteTop, int dx, int dy) {
        }
    }

    private final android.support.v4.widget.ViewDragHelper mHelper;
    private final Callback mCallback;
    /**
     * Distance in pixels the finger must move from its down point before a global drag starts.
     */
    private final int mTouchSlop;
    /**
     * The child captured on DOWN, or null if none was found or the callback refused it.
     */
    private View mGlobalView;
    private boolean mGlobalDragging;
    private float mDownRawX;
    private float mDownRawY;
    /**
     * The last position already reported, advanced only by whole pixels.
     */
    private float mLastRawX;
    private float mLastRawY;

    private ViewDragHelper(ViewGroup forParent, float sensitivity, Callback cb) {
        mHelper = android.support.v4.widget.ViewDragHelper.create(forParent, sensitivity, cb);
        mCallback = cb;
        mTouchSlop = ViewConfiguration.get(forParent.getContext()).getScaledTouchSlop();
    }

    public static ViewDragHelper create(ViewGroup forParent, float sensitivity, Callback cb) {
        return new ViewDragHelper(forParent, sensitivity, cb);
    }

    public boolean shouldInterceptTouchEvent(MotionEvent ev) {
        // In global mode the parent intercepts once the drag has passed the slop, and takes over
        // the rest of the gesture.
        return mCallback.customViewMoveGlobal() ? trackGlobal(ev) : mHelper.shouldInterceptTouchEvent(ev);
    }

    public void processTouchEvent(MotionEvent ev) {
        if (mCallback.customViewMoveGlobal()) {
            trackGlobal(ev);
        } else {
            mHelper.processTouchEvent(ev);
        }
    }

    public boolean isViewUnder(View view, int x, int y) {
        return mHelper.isViewUnder(view, x, y);
    }

    /**
     * Returns true while a global drag is going on.
     */
    private boolean trackGlobal(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                View child = mHelper.findTopChildUnder((int) ev.getX(), (int) ev.getY());
                // Only the first pointer is used; if capture is refused, MOVE events are ignored
                // until the next DOWN.
                mGlobalView = child != null && mCallback.tryCaptureView(child, ev.getPointerId(0)) ? child : null;
                mGlobalDragging = false;
                mDownRawX = mLastRawX = ev.getRawX();
                mDownRawY = mLastRawY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (mGlobalView == null) {
                    break;
                }
                // Measured from the down point: with a slop of 8, a move of 6 by 8 gives 10 and
                // starts the drag.
                if (!mGlobalDragging && Math.hypot(ev.getRawX() - mDownRawX, ev.getRawY() - mDownRawY) > mTouchSlop) {
                    mGlobalDragging = true;
                    mCallback.onViewCaptured(mGlobalView, ev.getPointerId(0));
                    mCallback.onViewDragStateChanged(android.support.v4.widget.ViewDragHelper.STATE_DRAGGING);
                }
                if (mGlobalDragging) {
                    // Fractions are kept for later moves: last 100, raw 102.7 gives dx 2 and last
                    // 102; raw 103.4 next gives dx 1.
                    int dx = (int) (ev.getRawX() - mLastRawX);
                    int dy = (int) (ev.getRawY() - mLastRawY);
                    mLastRawX += dx;
                    mLastRawY += dy;
                    int[] location = new int[2];
                    // The screen position is read again on each move, so the target is the view's
                    // current place plus this step.
                    mGlobalView.getLocationOnScreen(location);
                    mCallback.onViewShouldDragToByGlobal(mGlobalView, location[0] + dx, location[1] + dy, dx, dy);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mGlobalDragging) {
                    // The release velocity is always 0,0.
                    mCallback.onViewReleased(mGlobalView, 0, 0);
                    mCallback.onViewDragStateChanged(android.support.v4.widget.ViewDragHelper.STATE_IDLE);
                }
                boolean wasDragging = mGlobalDragging;
                mGlobalView = null;
                mGlobalDragging = false;
                return wasDragging;
        }
        // Other actions, such as a second pointer going down, report only whether a drag is going
        // on.
        return mGlobalDragging;
    }
}
