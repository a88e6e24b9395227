/*
 * A FrameLayout whose height follows from its width: the width times a fraction, plus a shadow
 * height, and never less than the label height. The fraction comes from the "percent" XML
 * attribute in a custom namespace and defaults to a fraction resource. One stored Y position is
 * kept per tab index in a static array, which all instances share. moveToYCoordinate stores a
 * position for the current tab and jumps there at once, while the public restoreYCoordinate
 * animates to a stored position over a given duration. An animator listener keeps a flag of
 * whether such a move is running.
 */
package com.velnerix.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;

import com.velnerix.huangfeng.R;

public class CarouselContainer extends FrameLayout {
    public static final int TAB_INDEX_FIRST = 0;
    public static final int TAB_INDEX_SECOND = 1;
    public static final int TAB_INDEX_THIRD = 2;
    public static final int TAB_INDEX_FOUTH = 3;
    private static final int TAB_COUNT = 4;
    /**
     * Indexed by the TAB_INDEX constants. An index outside 0..3 throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final float[] Y_COORDINATE = new float[TAB_COUNT];
    private final int mTitlebarHeight;

    private final float mTabHeightScreenFraction;
    private final int mTabDisplayLabelHeight;
    private final int mTabShadowHeight;
    private int mAllowedVerticalScrollLength;
    private int mLastScrollPosition;
    private boolean mTabCarouselIsAnimating;
    private int mCurrentTabIndex;

    private String namespace = "http://spriteapp.com/CarouselContainer";
    private float percent;

    public CarouselContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTitlebarHeight = 0;
        mAllowedVerticalScrollLength = Integer.MIN_VALUE;
        mLastScrollPosition = Integer.MIN_VALUE;

        Resources res = getResources();
        // getFraction with a base of 1 turns a percentage resource such as 50% into 0.5.
        mTabHeightScreenFraction = res.getFraction(R.fraction.tab_height_screen_percentage, 1, 1);
        mTabDisplayLabelHeight = res.getDimensionPixelSize(R.dimen.carousel_label_height);
        mTabShadowHeight = res.getDimensionPixelSize(R.dimen.carousel_image_shadow_height);
        percent = attrs.getAttributeFloatValue(namespace, "percent", mTabHeightScreenFraction);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int screenWidth = MeasureSpec.getSize(widthMeasureSpec);
        // Example: width 1080, percent 0.5 and a shadow of 8 give 548. With a label height of 60
        // the height stays 548, and the allowed scroll is 548 - 60 - 8 = 480.
        int tabHeight = Math.round(screenWidth * percent)
                + mTabShadowHeight;

        tabHeight = Math.max(tabHeight, mTabDisplayLabelHeight);
        int heightSpec = measureExact(tabHeight);
        // The children are measured at exactly the full width and the computed height.
        super.onMeasure(measureExact(screenWidth), heightSpec);

        // Compute the maximum allowed scrolling from the full image height and the displayed
        // part of the image
        mAllowedVerticalScrollLength = tabHeight - mTabDisplayLabelHeight
                - mTabShadowHeight;

        // resolveSize lets a parent's AT_MOST or EXACTLY limit take precedence over the computed
        // size.
        setMeasuredDimension(
                resolveSize(screenWidth, widthMeasureSpec),
                resolveSize(tabHeight, heightMeasureSpec));
    }

    private int measureExact(final int w) {
        return MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right,
                            final int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onScrollChanged(final int l, final int t, final int oldl, final int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mLastScrollPosition != l) {
            mLastScrollPosition = l;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }

    public boolean isTabCarouselIsAnimating() {
        return mTabCarouselIsAnimating;
    }

    public void reset() {
        // Zeroes all four stored positions, which are shared by every instance.
        storeYCoordinate(TAB_INDEX_FIRST, 0);
        storeYCoordinate(TAB_INDEX_SECOND, 0);
        storeYCoordinate(TAB_INDEX_THIRD, 0);
        storeYCoordinate(TAB_INDEX_FOUTH, 0);
    }

    public void storeYCoordinate(int tabIndex, float y) {
        Y_COORDINATE[tabIndex] = y;
    }

    /**
     * Sets the flag on start and repeat and clears it on end and cancel, so
     * isTabCarouselIsAnimating reports a move in progress.
     */
    private final Animator.AnimatorListener mTabCarouselAnimatorListener =
            new Animator.AnimatorListener() {
                @Override
                public void onAnimationCancel(Animator animation) {
                    mTabCarouselIsAnimating = false;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mTabCarouselIsAnimating = false;
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                    mTabCarouselIsAnimating = true;
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    mTabCarouselIsAnimating = true;
                }
            };

    public void restoreYCoordinate(int duration, int tabIndex) {
        float yCoordinate = getStoredYCoordinateForTab(tabIndex);
        if (yCoordinate == 0) {
            yCoordinate = 0;
        }

        Interpolator interpolator = AnimationUtils.loadInterpolator(getContext(),
                android.R.anim.accelerate_decelerate_interpolator);
        // Animates the view's y property from where it is now to the stored position, using an
        // accelerate-decelerate curve over the given number of milliseconds.
        final ObjectAnimator animation = ObjectAnimator.ofFloat(this, "y",
                yCoordinate);
        animation.addListener(mTabCarouselAnimatorListener);
        animation.setInterpolator(interpolator);
        animation.setDuration(duration);
        animation.start();
    }

    private void restoreYCoordinate(
            final int tabIndex) {
        Interpolator interpolator = AnimationUtils.loadInterpolator(getContext(),
                android.R.anim.accelerate_decelerate_interpolator);
        final ObjectAnimator animation = ObjectAnimator.ofFloat(this, "y",
                getStoredYCoordinateForTab(tabIndex));
        animation.addListener(mTabCarouselAnimatorListener);
        animation.setInterpolator(interpolator);
        // A zero duration makes it jump at once, but it still goes through the listener, so the
        // flag goes on and then off.
        animation.setDuration(0);
        animation.start();
    }

    public void moveToYCoordinate(int tabIndex, float yCoordinate) {
        // Calls for any tab other than the current one are ignored and not stored. The current tab
        // is 0 until setCurrentTab is called.
        if (tabIndex == mCurrentTabIndex) {
            storeYCoordinate(tabIndex, yCoordinate);
            restoreYCoordinate(mCurrentTabIndex);
        }
    }


    public void setCurrentTab(int tabIndex) {
        mCurrentTabIndex = tabIndex;
    }


    public float getStoredYCoordinateForTab(int tabIndex) {
        return Y_COORDINATE[tabIndex];
    }

    public int getAllowedVerticalScrollLength() {
        return mAllowedVerticalScrollLength;
    }
}
