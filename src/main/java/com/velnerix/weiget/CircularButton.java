/*
 * Paints a circle as wide as the view's smaller side behind its image, and draws it at half
 * brightness while pressed.
 */
package com.velnerix.weiget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.velnerix.huangfeng.R;

/**
 * Round button: a filled circle in the button colour, drawn darker while pressed, under the image.
 */
public class CircularButton extends ImageView {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mButtonColor;

    public CircularButton(Context context) {
        this(context, null);
    }

    public CircularButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mButtonColor = getResources().getColor(R.color.main_color_black_b4c);
        setScaleType(ScaleType.CENTER_INSIDE);
    }

    public void setButtonColor(int color) {
        mButtonColor = color;
        invalidate();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Redraws on every state change, so the pressed shade comes and goes with the touch.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mPaint.setColor(mButtonColor);
        if (isPressed()) {
            // Halves each RGB channel and keeps alpha. Masking with 0xfefefe clears each channel's
            // low bit, so the shift cannot carry into the next channel; for example 0xFF80C0FF
            // becomes 0xFF40607F.
            mPaint.setColor((mButtonColor & 0xff000000) | ((mButtonColor & 0xfefefe) >> 1));
        }
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, mPaint);
        super.onDraw(canvas);
    }
}
