/*
 * Stand-in for the kankan WheelView library (not served): a vertical wheel of text items that the
 * finger drags, the current item in the middle, written from NewLiveAty's calls.
 */
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

public class WheelView extends View {

    private static final int VISIBLE_ITEMS = 5;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mItemHeight;
    private final List<OnWheelChangedListener> mChangingListeners = new ArrayList<OnWheelChangedListener>();
    private AbstractWheelTextAdapter mAdapter;
    private boolean mCyclic;
    private int mCurrentItem;
    private float mOffset;
    private float mLastY;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics()));
        mPaint.setTextAlign(Paint.Align.CENTER);
        mItemHeight = mPaint.getTextSize() * 2.2f;
    }

    /**
     * The current index is kept; setCurrentItem brings it back into the new range.
     */
    public void setViewAdapter(AbstractWheelTextAdapter adapter) {
        mAdapter = adapter;
        invalidate();
    }

    public void setCyclic(boolean cyclic) {
        mCyclic = cyclic;
        invalidate();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        mChangingListeners.add(listener);
    }

    public int getCurrentItem() {
        return mCurrentItem;
    }

    /**
     * An index out of range wraps on a cyclic wheel and is ignored on another.
     */
    public void setCurrentItem(int index) {
        int count = mAdapter == null ? 0 : mAdapter.getItemsCount();
        if (count == 0) {
            return;
        }
        if (index < 0 || index >= count) {
            if (!mCyclic) {
                return;
            }
            index = ((index % count) + count) % count;
        }
        if (index != mCurrentItem) {
            int old = mCurrentItem;
            mCurrentItem = index;
            for (OnWheelChangedListener listener : mChangingListeners) {
                listener.onChanged(this, old, index);
            }
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) (mItemHeight * VISIBLE_ITEMS), heightMeasureSpec));
    }

    /**
     * Only the item texts are drawn here, while kankan's wheel also draws a shaded top and bottom
     * and a frame around the centre item.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (mAdapter == null || mAdapter.getItemsCount() == 0) {
            return;
        }
        int count = mAdapter.getItemsCount();
        float centerY = getHeight() / 2f + mOffset;
        int half = VISIBLE_ITEMS / 2 + 1;
        for (int i = -half; i <= half; i++) {
            int index = mCurrentItem + i;
            if (mCyclic) {
                index = ((index % count) + count) % count;
            } else if (index < 0 || index >= count) {
                continue;
            }
            CharSequence text = mAdapter.getItemText(index);
            if (text == null) {
                continue;
            }
            mPaint.setColor(mAdapter.getTextColor(i == 0));
            float y = centerY + i * mItemHeight - (mPaint.ascent() + mPaint.descent()) / 2;
            canvas.drawText(text.toString(), getWidth() / 2f, y, mPaint);
        }
    }

    /**
     * A disabled wheel still turns here, unlike kankan's, which passes over touches while
     * disabled; a tap on an item fires no click either.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = event.getY();
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                mOffset += event.getY() - mLastY;
                mLastY = event.getY();
                while (mOffset > mItemHeight / 2 && step(-1)) {
                    mOffset -= mItemHeight;
                }
                while (mOffset < -mItemHeight / 2 && step(1)) {
                    mOffset += mItemHeight;
                }
                invalidate();
                break;
            // Lifting the finger snaps the wheel back onto the current item at once, whereas
            // kankan's wheel keeps scrolling after a fling and then animates onto the nearest
            // item.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mOffset = 0;
                invalidate();
                break;
        }
        return true;
    }

    /**
     * Moves one item up or down; false at the end of a wheel that is not cyclic.
     */
    private boolean step(int delta) {
        int count = mAdapter == null ? 0 : mAdapter.getItemsCount();
        int index = mCurrentItem + delta;
        if (count == 0 || (!mCyclic && (index < 0 || index >= count))) {
            mOffset = 0;
            return false;
        }
        setCurrentItem(index);
        return true;
    }
}
