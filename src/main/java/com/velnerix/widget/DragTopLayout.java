package com.velnerix.widget;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Two-child layout: the first child is a top panel, the second the content below it. Dragging the
 * content up slides the panel away (COLLAPSED); dragging down brings it back (EXPANDED).
 */
public class DragTopLayout extends FrameLayout {

    public enum PanelState {
        COLLAPSED, EXPANDED, SLIDING
    }

    public static class SimplePanelListener {
        /**
         * ratio: how far the panel is open, from 0 (collapsed) to 1 (expanded).
         */
        public void onSliding(float ratio) {
        }

        public void onPanelStateChanged(PanelState state) {
        }
    }

    private final ViewDragHelper mDragHelper;
    private View mTopView;
    private View mContentView;
    private SimplePanelListener mListener;
    private PanelState mState = PanelState.EXPANDED;
    private int mTopHeight = -1;
    private int mContentTop;
    private boolean mDragEnable = true;
    private boolean mCanScroll = true;
    private boolean mOverDrag = true;
    private boolean mTouchMode = true;
    private boolean mTopResizing;

    public DragTopLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDragHelper = ViewDragHelper.create(this, 1.0f, new ViewDragHelper.Callback() {
            @Override
            public boolean tryCaptureView(View child, int pointerId) {
                return child == mContentView && mDragEnable && mCanScroll;
            }

            @Override
            public int getViewVerticalDragRange(View child) {
                return Math.max(1, mTopHeight);
            }

            @Override
            public int clampViewPositionVertical(View child, int top, int dy) {
                if (dy > 0 && !mTouchMode && child.getTop() <= 0) {
                    // The content is not at its own top: let it scroll instead of opening the panel.
                    return child.getTop();
                }
                return Math.max(0, Math.min(top, maxTop()));
            }

            @Override
            public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
                mContentTop = top;
                mTopView.offsetTopAndBottom(top - mTopHeight - mTopView.getTop());
                if (mListener != null) {
                    mListener.onSliding(ratio());
                }
            }

            @Override
            public void onViewReleased(View releasedChild, float xvel, float yvel) {
                boolean open = yvel > 0 || (yvel == 0 && mContentTop > mTopHeight / 2);
                mDragHelper.settleCapturedViewAt(releasedChild.getLeft(), open ? mTopHeight : 0);
                invalidate();
            }

            @Override
            public void onViewDragStateChanged(int state) {
                if (state == ViewDragHelper.STATE_IDLE) {
                    setState(mContentTop <= 0 ? PanelState.COLLAPSED
                            : mContentTop >= mTopHeight ? PanelState.EXPANDED : PanelState.SLIDING);
                } else if (mState != PanelState.SLIDING) {
                    setState(PanelState.SLIDING);
                }
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mTopView = getChildAt(0);
        mContentView = getChildAt(1);
    }

    public DragTopLayout listener(SimplePanelListener listener) {
        mListener = listener;
        return this;
    }

    public void setDragEnable(boolean enable) {
        mDragEnable = enable;
    }

    /**
     * False fixes the panel open and turns dragging off (for example while a video is fullscreen).
     */
    public void setCanScroll(boolean canScroll) {
        mCanScroll = canScroll;
        if (!canScroll) {
            openTopView(false);
        }
    }

    /**
     * Whether the content may be pulled further down than the panel's height.
     */
    public void setOverDrag(boolean overDrag) {
        mOverDrag = overDrag;
    }

    /**
     * True when the content (a list) is scrolled to its top, so pulling down opens the panel.
     */
    public void setTouchMode(boolean touchMode) {
        mTouchMode = touchMode;
    }

    /**
     * Raised while the panel's own content changes size (for example expanding text): a panel that
     * is part open then keeps its open part and grows or shrinks by the change.
     */
    public void setExpandableTextViewGrigger(boolean trigger) {
        mTopResizing = trigger;
        requestLayout();
    }

    public void openTopView(boolean anim) {
        if (mContentView == null) {
            return;
        }
        if (anim && mTopHeight > 0) {
            mDragHelper.smoothSlideViewTo(mContentView, mContentView.getLeft(), mTopHeight);
            ViewCompat.postInvalidateOnAnimation(this);
        } else {
            mContentTop = Math.max(0, mTopHeight);
            setState(PanelState.EXPANDED);
            requestLayout();
        }
    }

    private int maxTop() {
        return mOverDrag ? getHeight() : mTopHeight;
    }

    private float ratio() {
        return mTopHeight <= 0 ? 0f : Math.min(1f, (float) mContentTop / mTopHeight);
    }

    private void setState(PanelState state) {
        if (mState != state) {
            mState = state;
            if (mListener != null) {
                mListener.onPanelStateChanged(state);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mTopView == null || mContentView == null) {
            return;
        }
        int height = mTopView.getMeasuredHeight();
        if (height != mTopHeight) {
            if (mState == PanelState.EXPANDED || mTopHeight < 0) {
                mContentTop = height;
            } else if (mState == PanelState.SLIDING && mTopResizing) {
                mContentTop += height - mTopHeight;
            }
            mTopHeight = height;
        }
        mContentTop = Math.max(0, Math.min(mContentTop, Math.max(maxTop(), mTopHeight)));
        mTopView.offsetTopAndBottom(mContentTop - mTopHeight - mTopView.getTop());
        mContentView.offsetTopAndBottom(mContentTop - mContentView.getTop());
    }

    @Override
    public void computeScroll() {
        if (mDragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!mDragEnable || !mCanScroll || mContentView == null) {
            return false;
        }
        try {
            return mDragHelper.shouldInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // A pointer index the helper never saw (multi-touch started in a child).
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mDragEnable || !mCanScroll || mContentView == null) {
            return super.onTouchEvent(event);
        }
        try {
            mDragHelper.processTouchEvent(event);
        } catch (IllegalArgumentException e) {
            return false;
        }
        return true;
    }
}
