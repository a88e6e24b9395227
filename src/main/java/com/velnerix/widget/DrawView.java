/*
 * Records each touch gesture as its own Path, paired with a Paint captured at ACTION_DOWN, so
 * setColor affects only later strokes. onDraw replays every pair in order, and clear drops them
 * all.
 */
package com.velnerix.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Transparent overlay on which the finger draws strokes in the current colour.
 */
public class DrawView extends View {

    /**
     * Parallel lists: path i is drawn with paint i, so both lists grow and empty together.
     */
    private final List<Path> mPaths = new ArrayList<Path>();
    private final List<Paint> mPaints = new ArrayList<Paint>();
    /**
     * 4 dp converted to pixels once, for this display.
     */
    private final float mStrokeWidth;
    private int mColor = Color.RED;

    public DrawView(Context context) {
        super(context);
        mStrokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
    }

    /**
     * Colour of the strokes drawn from now on.
     */
    public void setColor(int color) {
        mColor = color;
    }

    public void clear() {
        mPaths.clear();
        mPaints.clear();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (int i = 0; i < mPaths.size(); i++) {
            canvas.drawPath(mPaths.get(i), mPaints.get(i));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeJoin(Paint.Join.ROUND);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeWidth(mStrokeWidth);
                paint.setColor(mColor);
                Path path = new Path();
                path.moveTo(event.getX(), event.getY());
                mPaths.add(path);
                mPaints.add(paint);
                break;
            case MotionEvent.ACTION_MOVE:
                // Guards against a move with no stroke started yet; each move extends only the
                // latest path, with a straight segment between touch samples.
                if (!mPaths.isEmpty()) {
                    mPaths.get(mPaths.size() - 1).lineTo(event.getX(), event.getY());
                }
                break;
        }
        invalidate();
        // Returning true claims the whole gesture, so the moves keep arriving.
        return true;
    }
}
