package com.velnerix.xrecyclerview.progressindicator.indicator;

import android.animation.Animator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.util.List;

/**
 * An indicator drawn on its target view's canvas at the target's size and animated by the
 * animators that createAnimation returns.
 */
public abstract class BaseIndicatorController {

    private View mTarget;

    /** The view that shows the indicator, set before it draws or animates. */
    public void setTarget(View target) {
        mTarget = target;
    }

    public View getTarget() {
        return mTarget;
    }

    public int getWidth() {
        return mTarget.getWidth();
    }

    public int getHeight() {
        return mTarget.getHeight();
    }

    public abstract void draw(Canvas canvas, Paint paint);

    public abstract List<Animator> createAnimation();
}
