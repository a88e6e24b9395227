/*
 * Draws a floating label and a character counter in the extra space the constructor adds to the
 * top and bottom padding. The label is drawn only when there is text, and the counter is drawn
 * only when a positive maximum is set.
 */
package com.velnerix.widget.materialedittext;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.EditText;

import com.velnerix.widget.materialedittext.validation.METLengthChecker;

/**
 * EditText that keeps its hint as a small label above the text once something is typed, and shows
 * a characters counter ("3 / 11", red when over) under the right end when a maximum is set.
 */
public class MaterialEditText extends EditText {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Space of 14 dp added once to both the top and the bottom padding; padding set later replaces
     * it.
     */
    private final int mLabelSpace;
    private CharSequence mFloatingLabelText;
    private int mMaxCharacters;
    /**
     * Counts UTF-16 chars, and counts null as zero.
     */
    private final METLengthChecker mLengthChecker = new METLengthChecker() {
        @Override
        public int getLength(CharSequence text) {
            return text == null ? 0 : text.length();
        }
    };

    public MaterialEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        mLabelSpace = Density.dp2px(context, 14);
        mPaint.setTextSize(Density.dp2px(context, 11));
        setPadding(getPaddingLeft(), getPaddingTop() + mLabelSpace, getPaddingRight(), getPaddingBottom() + mLabelSpace);
    }

    /**
     * The label shown above the text; null uses the hint.
     */
    public void setFloatingLabelText(CharSequence text) {
        mFloatingLabelText = text;
        invalidate();
    }

    public void setMaxCharacters(int max) {
        mMaxCharacters = max;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // onDraw's canvas moves with scrolling, so adding the scroll offsets keeps the label and
        // counter fixed on the view.
        int left = getScrollX() + getPaddingLeft();
        int right = getScrollX() + getWidth() - getPaddingRight();
        CharSequence label = mFloatingLabelText != null ? mFloatingLabelText : getHint();
        // With no text the field shows its own hint, so the label appears only once something is
        // typed.
        if (!TextUtils.isEmpty(getText()) && !TextUtils.isEmpty(label)) {
            mPaint.setColor(getCurrentHintTextColor());
            canvas.drawText(label.toString(), left, getScrollY() + mLabelSpace, mPaint);
        }
        if (mMaxCharacters > 0) {
            int length = mLengthChecker.getLength(getText());
            String counter = length + " / " + mMaxCharacters;
            // With 12 characters and a maximum of 11, the counter reads "12 / 11" in red.
            mPaint.setColor(length > mMaxCharacters ? Color.RED : getCurrentHintTextColor());
            // Right-aligned by taking the measured text width off the right edge, with its
            // baseline a third of the label space above the bottom.
            canvas.drawText(counter, right - mPaint.measureText(counter), getScrollY() + getHeight() - mLabelSpace / 3, mPaint);
        }
    }
}
