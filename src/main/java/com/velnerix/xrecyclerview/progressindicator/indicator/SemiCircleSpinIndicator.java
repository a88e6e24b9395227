/*
 * Draws an open 120-degree arc and spins the target view a full turn every 600 ms, repeating
 * forever.
 */
package com.velnerix.xrecyclerview.progressindicator.indicator;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

public class SemiCircleSpinIndicator extends BaseIndicatorController {

    @Override
    public void draw(Canvas canvas, Paint paint) {
        RectF rectF = new RectF(0, 0, getWidth(), getHeight());
        // With 0 degrees at 3 o'clock and angles growing clockwise, the arc runs from 60 degrees
        // above to 60 below that point, with no lines to the centre.
        canvas.drawArc(rectF, -60, 120, false, paint);
    }

    @Override
    public List<Animator> createAnimation() {
        List<Animator> animatorList=new ArrayList<>();
        ObjectAnimator rotateAnim = ObjectAnimator.ofFloat(getTarget(), "rotation", 0f, 180.0f, 360f);
        rotateAnim.setDuration(600);
        rotateAnim.setRepeatCount(-1);
        // Started here, before being returned, so the spin begins as soon as this method runs.
        rotateAnim.start();
        animatorList.add(rotateAnim);
        return animatorList;
    }

}
