/*
 * Draws a full background ring and, over it, an arc whose sweep is progress divided by max,
 * starting at the top.
 */
package com.velnerix.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.velnerix.huangfeng.R;

/**
 * Ring that fills clockwise from the top as progress goes from 0 to max.
 */
public class CircleProgressBar extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private float mMax = 100;
    private float mProgress;

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics()));
    }

    public void setMax(int max) {
        mMax = max;
        invalidate();
    }

    public void setProgress(float progress) {
        mProgress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Insets the oval by half the stroke width, plus padding, because the 4 dp stroke is
        // centred on the path and would otherwise be clipped at the edges.
        float half = mPaint.getStrokeWidth() / 2;
        mOval.set(getPaddingLeft() + half, getPaddingTop() + half,
                getWidth() - getPaddingRight() - half, getHeight() - getPaddingBottom() - half);
        mPaint.setColor(getResources().getColor(R.color.speaker_progressbar_circle_bg));
        canvas.drawOval(mOval, mPaint);
        // With max at zero or below, only the background is drawn, so there is no division by
        // zero. Progress above max is capped at a full circle, and -90 degrees is the top; for
        // example 25 of 100 sweeps 90 degrees.
        if (mMax > 0 && mProgress > 0) {
            mPaint.setColor(getResources().getColor(R.color.main_color));
            canvas.drawArc(mOval, -90, 360 * Math.min(1f, mProgress / mMax), false, mPaint);
        }
    }
}
