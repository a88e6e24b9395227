/*
 * Draws a sweep-gradient hue ring around a disc filled with the current colour. A touch or drag on
 * the ring turns the touch angle into a position along HUES and blends the two neighbouring
 * colours. It then redraws and reports the new colour to the listener.
 */
package com.velnerix.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Hue ring with the chosen colour in its middle. Touching the ring picks the hue under the finger.
 */
public class ColorPickerView extends View {

    /**
     * Red repeats at the end so the gradient closes up; the six gaps each span 60 degrees.
     */
    private static final int[] HUES = {Color.RED, Color.MAGENTA, Color.BLUE, Color.CYAN, Color.GREEN, Color.YELLOW, Color.RED};

    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mCenterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mCurColor = Color.RED;
    private OnColorChangedListener mListener;

    public interface OnColorChangedListener {
        void colorChanged(int color);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRingPaint.setStyle(Paint.Style.STROKE);
    }

    public void setInitColor(int color) {
        mCurColor = color;
        invalidate();
    }

    public int getCurColor() {
        return mCurColor;
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        mListener = listener;
    }

    private float radius() {
        return Math.min(getWidth(), getHeight()) / 2f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float r = radius();
        // The ring is a third of the radius thick and centred at r - r/6, so it covers distances
        // from 2r/3 to r, the band onTouchEvent accepts.
        mRingPaint.setStrokeWidth(r / 3);
        mRingPaint.setShader(new SweepGradient(cx, cy, HUES, null));
        canvas.drawCircle(cx, cy, r - r / 6, mRingPaint);
        mCenterPaint.setColor(mCurColor);
        canvas.drawCircle(cx, cy, r / 3, mCenterPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float dx = event.getX() - getWidth() / 2f;
        float dy = event.getY() - getHeight() / 2f;
        float distance = (float) Math.hypot(dx, dy);
        // A lift, a touch on the centre disc and a touch beyond the ring are all consumed without
        // changing the colour.
        if (event.getActionMasked() == MotionEvent.ACTION_UP || distance < radius() * 2 / 3 || distance > radius()) {
            return true;
        }
        // The gradient runs clockwise from 3 o'clock through the hues in HUES.
        float unit = (float) ((Math.atan2(dy, dx) / (2 * Math.PI) + 1) % 1);
        // For example, a touch straight below the centre gives unit 0.25 and scaled 1.5, so i is 1
        // and the colour lies halfway from MAGENTA to BLUE, which is rgb(128, 0, 255).
        float scaled = unit * (HUES.length - 1);
        int i = (int) scaled;
        int from = HUES[i];
        int to = HUES[Math.min(i + 1, HUES.length - 1)];
        float p = scaled - i;
        mCurColor = Color.rgb(
                Math.round(Color.red(from) + p * (Color.red(to) - Color.red(from))),
                Math.round(Color.green(from) + p * (Color.green(to) - Color.green(from))),
                Math.round(Color.blue(from) + p * (Color.blue(to) - Color.blue(from))));
        invalidate();
        if (mListener != null) {
            mListener.colorChanged(mCurColor);
        }
        return true;
    }
}
