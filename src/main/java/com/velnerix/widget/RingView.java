/*
 * Draws a marker: a translucent black disc filling the largest circle that fits the view, then a
 * colored ring of fixed radius, both centred on the view. Stroke width, ring radius and color
 * start at 5dp, 9dp and opaque red and can be changed through the setters.
 */
package com.velnerix.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.velnerix.util.AndroidUtils;
import com.velnerix.util.LogTools;

public class RingView extends View  {
    /**
     * Static, so all RingViews share these; onDraw overwrites them on every draw, e.g. a 100×60
     * view gives (50, 30) and a disc radius of 30.
     */
    private static int centerX = 100; //初始values
    private static int centerY = 100; //初始values
    private Paint mPaint;
    private int paintStrokeWidth = 32;
    private int rangRadius;
    private int mColor;

    public RingView(Context c) {
        super(c);
        init();
    }
    public RingView(Context context, AttributeSet attrs){
        super(context, attrs);
        init();
    }
    public RingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }
    private void init(){
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintStrokeWidth = AndroidUtils.dip2px(getContext(), 5);
        rangRadius = AndroidUtils.dip2px(getContext(), 9);
        mColor = 0xffff0000;
    }
    public void setPaintStrokeWidth(int paintStrokeWidth) {
        this.paintStrokeWidth = paintStrokeWidth;
        invalidate();
    }

    public void setPaintColor(int color){
        mColor = color;
        invalidate();
    }

    /**
     * Unlike the other setters this does not call invalidate, so the new radius appears on the
     * next redraw.
     */
    public void setRangRadius(int rangRadius) {
        this.rangRadius = rangRadius;
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        centerX = getWidth() / 2;
        centerY = getHeight() / 2;
       int viewRadius = Math.min(centerX,centerY);
        LogTools.e("AAAA", "centerX :" + centerX + ";centerY:" + centerY + ";painterstroke:" + paintStrokeWidth);
        mPaint.setColor(0x4c000000);
        mPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(centerX, centerY, viewRadius, mPaint);

        mPaint.setColor(mColor);
        mPaint.setStyle(Paint.Style.STROKE);
        // The stroke is centred on the circle, so with the defaults the ring spans 6.5dp to 11.5dp
        // from the centre.
        mPaint.setStrokeWidth(paintStrokeWidth);
        canvas.drawCircle(centerX, centerY, rangRadius, mPaint);
    }
}
