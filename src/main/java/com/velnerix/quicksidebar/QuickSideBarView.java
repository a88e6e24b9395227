/*
 * Draws its letters in equal-height rows, centred horizontally, with the whole stack centred
 * vertically in the view. A touch's y position is mapped back to a row. The touched row is held in
 * mChoose, drawn in the chosen colour and size, and reported to the listener only when it changes.
 * Lifting or cancelling the touch clears it and ends the touching state.
 */
package com.velnerix.quicksidebar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.velnerix.quicksidebar.listener.OnQuickSideBarTouchListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Column of index letters. Touching or sliding over it reports the letter under the finger.
 */
public class QuickSideBarView extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mTextColor;
    private final int mTextColorChoose;
    private final float mTextSize;
    private final float mTextSizeChoose;
    private final float mItemHeight;
    private List<String> mLetters = new ArrayList<String>();
    /**
     * Index of the highlighted letter, or -1 when there is none.
     */
    private int mChoose = -1;
    private OnQuickSideBarTouchListener mListener;

    public QuickSideBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.QuickSideBarView);
        mTextColor = a.getColor(R.styleable.QuickSideBarView_sidebarTextColor, Color.GRAY);
        mTextColorChoose = a.getColor(R.styleable.QuickSideBarView_sidebarTextColorChoose, Color.BLACK);
        mTextSize = a.getDimension(R.styleable.QuickSideBarView_sidebarTextSize,
                getResources().getDimension(R.dimen.textSize_quicksidebar));
        mTextSizeChoose = a.getDimension(R.styleable.QuickSideBarView_sidebarTextSizeChoose,
                getResources().getDimension(R.dimen.textSize_quicksidebar_choose));
        mItemHeight = a.getDimension(R.styleable.QuickSideBarView_sidebarItemHeight,
                getResources().getDimension(R.dimen.height_quicksidebaritem));
        // Without this attribute the view's existing background is left unchanged.
        if (a.hasValue(R.styleable.QuickSideBarView_sidebarBackgroundColor)) {
            setBackgroundColor(a.getColor(R.styleable.QuickSideBarView_sidebarBackgroundColor, Color.TRANSPARENT));
        }
        // A TypedArray is a shared resource and must be recycled once its values are read.
        a.recycle();
        // Centre alignment makes drawText's x the letter's middle, so getWidth() / 2 centres each
        // letter.
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setLetters(List<String> letters) {
        // The old index may not fit the new list. requestLayout is needed because the measured
        // height depends on the number of letters.
        mLetters = letters;
        mChoose = -1;
        requestLayout();
        invalidate();
    }

    public void setOnQuickSideBarTouchListener(OnQuickSideBarTouchListener listener) {
        mListener = listener;
    }

    private float firstItemTop() {
        // Example: a height of 600 with 20 rows of 24 gives (600 - 480) / 2 = 60. A view shorter
        // than the stack gives a negative value, and the outer rows are clipped.
        return (getHeight() - mItemHeight * mLetters.size()) / 2;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Twice the larger text size leaves room for the enlarged chosen letter.
        int width = (int) (Math.max(mTextSize, mTextSizeChoose) * 2) + getPaddingLeft() + getPaddingRight();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                resolveSize((int) (mItemHeight * mLetters.size()), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float top = firstItemTop();
        for (int i = 0; i < mLetters.size(); i++) {
            boolean chosen = i == mChoose;
            mPaint.setColor(chosen ? mTextColorChoose : mTextColor);
            mPaint.setTextSize(chosen ? mTextSizeChoose : mTextSize);
            // ascent is negative, so this puts the middle of the text's ascent-to-descent box at
            // the middle of the row.
            float baseline = top + mItemHeight * i + (mItemHeight - mPaint.ascent() - mPaint.descent()) / 2;
            canvas.drawText(mLetters.get(i), getWidth() / 2f, baseline, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mChoose = -1;
            invalidate();
            if (mListener != null) {
                mListener.onLetterTouching(false);
            }
            return true;
        }
        // A down event starts the touching state even when the finger is outside every row.
        if (action == MotionEvent.ACTION_DOWN && mListener != null) {
            mListener.onLetterTouching(true);
        }
        // floor is used instead of a plain cast so a touch just above the first row gives -1, not
        // 0. With a top of 60 and rows of 24, y 50 gives -1 and y 70 gives 0.
        int index = (int) Math.floor((event.getY() - firstItemTop()) / mItemHeight);
        // A position outside the rows keeps the current letter, and a move within the same row
        // fires nothing.
        if (index != mChoose && index >= 0 && index < mLetters.size()) {
            mChoose = index;
            invalidate();
            if (mListener != null) {
                // The last argument is the chosen row's top in view coordinates.
                mListener.onLetterChanged(mLetters.get(index), index, firstItemTop() + mItemHeight * index);
            }
        }
        // Consuming every event, including down, keeps the move and up events coming to this view.
        return true;
    }
}
