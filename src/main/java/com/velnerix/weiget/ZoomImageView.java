/*
 * Displays a drawable through one Matrix that supports pinch zoom, one-finger panning and
 * double-tap zoom. Every image setter and onSizeChanged call afterSetImage, which, once per image,
 * centres the drawable, fits it inside the view and fixes the initial, maximum and minimum scales.
 * Touch events go first to the tap detector, then to the scale detector, then to the drag
 * handling. Every change is posted onto mImageMatrix and pushed with setImageMatrix, and fixBound
 * then pulls the image back to fill or centre in the view. Animated zooms step through
 * AnimScaleRunnable every 16 ms, and isAnimScale lets only one run at a time.
 */
package com.velnerix.weiget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.widget.ImageView;

public class ZoomImageView extends ImageView implements
        ScaleGestureDetector.OnScaleGestureListener,
        GestureDetector.OnDoubleTapListener {
    /**
     * Accumulated transform from drawable to view coordinates. getCurScale reads its X scale, so
     * every zoom and pan has to be applied to this matrix.
     */
    private Matrix mImageMatrix;
    // 初始化缩放比例，最大和最小缩放比例
    private float mInitScale, mMaxScale, mMinScale;
    // 用来缩放的手势监听
    private ScaleGestureDetector mScaleGestureDetector;
    // 上一手指数
    private int mLastPointerCount;
    // 上一坐标
    private float mLastX, mLastY;
    // 滑动距离
    private int mTouchSlop;
    // 是否已初始化
    private boolean isInit;
    // 点击手势
    private GestureDetector mClickGestureDetector;
    // 是否正在自动缩放
    private boolean isAnimScale;
    // 是否已超过滑动距离开始拖动
    private boolean isDragging;

    public ZoomImageView(Context context) {
        this(context, null);
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZoomImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // The matrix scale type is what makes setImageMatrix take effect. setScaleType is also
        // overridden below so that no other type can replace it.
        setScaleType(ScaleType.MATRIX);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();// 不同手机滑动距离不同
        mScaleGestureDetector = new ScaleGestureDetector(context, this);
        // SimpleOnGestureListener supplies no-op handlers, so only the double-tap listener set
        // next has any effect, routing taps to onSingleTapConfirmed and onDoubleTap.
        mClickGestureDetector = new GestureDetector(context,
                new GestureDetector.SimpleOnGestureListener());
        mClickGestureDetector.setOnDoubleTapListener(this);
        mImageMatrix = new Matrix();
    }

    private void afterSetImage() {
        // Runs at most once per image until setImageInit clears isInit. It also waits for a
        // nonzero size, so calls made before layout are picked up later by onSizeChanged.
        if (!isInit && mImageMatrix != null && getWidth() > 0 && getHeight() > 0) {
            // Set before the drawable check, so a call with no drawable still marks the view as
            // initialised.
            isInit = true;
            Drawable drawable = getDrawable();
            if (drawable == null) {
                return;
            }
            int dw = drawable.getIntrinsicWidth();
            int dh = drawable.getIntrinsicHeight();
            // Example: a 1080x1920 view and a 540x1200 drawable give wScale 2.0 and hScale 1.6.
            // The smaller value, 1.6, fits the whole image, so the maximum is 6.4 and the minimum
            // is 0.8.
            float wScale = getWidth() * 1.0F / dw;
            float hScale = getHeight() * 1.0F / dh;
            // 初始缩放比例
            mInitScale = Math.min(wScale, hScale);
            mMaxScale = mInitScale * 4;
            mMinScale = mInitScale / 2;
            // First the unscaled drawable is centred, using integer division. With the example
            // sizes it shifts by 270 and 360. Then scaling about the view centre keeps it centred.
            mImageMatrix.postTranslate((getWidth() - dw) / 2,
                    (getHeight() - dh) / 2);
            mImageMatrix.postScale(mInitScale, mInitScale, getWidth() / 2,
                    getHeight() / 2);
            setImageMatrix(mImageMatrix);
        }
    }

    /**
     * 缩放的时候回调，按缩放因子缩放图片
     *
     * @param detector
     * @return
     */
    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float scale = detector.getScaleFactor();
        float focusX = detector.getFocusX();
        float focusY = detector.getFocusY();
        float curScale = getCurScale();
        //防止放大过度
        if (curScale * scale > mMaxScale) {
            scale = mMaxScale / curScale;
        }
        //防止缩小过度
        if (curScale * scale < mMinScale) {
            scale = mMinScale / curScale;
        }
        // This corrects the position left by the previous step, because the new scale is applied
        // after it. onScaleEnd does the final correction.
        fixBound();
        // 以双指中心放大缩小
        mImageMatrix.postScale(scale, scale, focusX, focusY);
        setImageMatrix(mImageMatrix);
        // Returning true tells the detector the factor was used, so the next factor is measured
        // from this event.
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // The detector only sends onScale for a gesture when this returns true.
        return true;
    }

    /**
     * 缩放结束时回调，锁定图片边界，并回到居中显示
     *
     * @param detector
     */
    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        // Below fit scale, the image animates back to fit, and that animation fixes the bounds on
        // each step. Otherwise the edges are simply snapped into place.
        if (!animBack4Small()) {
            fixBound();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 先处理单双击事件
        if (mClickGestureDetector.onTouchEvent(event)) {
            return true;
        }
        // The scale detector is fed every remaining event. Its return value is ignored.
        mScaleGestureDetector.onTouchEvent(event);
        int pointerCount = event.getPointerCount();
        float x = 0;
        float y = 0;
        x = event.getX();
        y = event.getY();
        // 手指数变化时重置上一坐标
        if (mLastPointerCount != pointerCount) {
            mLastX = x;
            mLastY = y;
            isDragging = false;
        }
        mLastPointerCount = pointerCount;
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // 移动，判断有没有超出边界，如果出，则限制只能在里面
                float dx = x - mLastX;
                float dy = y - mLastY;
                // Only single-finger moves pan. Multi-finger moves are left to the scale detector.
                if (pointerCount == 1) {
                    // 判断移动距离，如果小于滑动距离则不触发滑动
                    if (!isDragging && Math.abs(dx) < mTouchSlop
                            && Math.abs(dy) <= mTouchSlop) {
                        x = mLastX;
                        y = mLastY;
                    } else if (getCurScale() > mInitScale) {
                        isDragging = true;
                        mImageMatrix.postTranslate(dx, dy);
                        setImageMatrix(mImageMatrix);
                        fixBound();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Reset to 0 so that the first event of the next gesture resets the anchor.
                mLastPointerCount = 0;
                break;
        }
        mLastX = x;
        mLastY = y;
        // While zoomed in, this keeps a parent ViewPager from taking horizontal drags as page
        // swipes. At fit scale the pager can still intercept.
        if (getParent() instanceof ViewPager && getCurScale() > mInitScale) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return true;
    }

    /**
     * 自带点击事件回调
     *
     * @param e
     * @return
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        // Reached only once a double tap has been ruled out. It goes through the normal click
        // path, so an OnClickListener fires.
        performClick();
        return true;
    }

    /**
     * 双击回调，判断当前是否需要放大或缩小，以当前位置为中心放大，而不是图片中心
     *
     * @param e
     * @return
     */
    @Override
    public boolean onDoubleTap(MotionEvent e) {
        // Toggles the zoom. When zoomed in, it animates back to fit about the view centre.
        // Otherwise it animates to half the maximum, which is twice the fit scale, centred on the
        // tap point.
        if (getCurScale() > mInitScale) {
            animScale(mInitScale, getWidth() / 2, getHeight() / 2);
        } else {
            animScale(mMaxScale / 2, e.getX(), e.getY());
        }
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        // Returning false leaves the individual down, move and up events of the second tap
        // unconsumed here.
        return false;
    }

    /**
     * 图片位移时不能随意移动，保证有图部会占满容器，
     * 判断是否超出屏幕图片和容器，如果比屏幕小，就固定在中间，否则根据上下左右添加偏移量
     */
    private void fixBound() {
        RectF rectF = getCurRectF();
        if (rectF == null) {
            return;
        }
        float deltaX = 0;
        float deltaY = 0;
        // 容器宽度大于图片宽度时水平居中，否则修正左右边界
        if (getWidth() > rectF.width()) {
            // 判断左右边线距离是否相同
            if (rectF.left != getWidth() - rectF.right) {
                // 宽度减去图片宽度得到长度，差值除2得到相对左侧的位移
                deltaX = (getWidth() - rectF.width()) / 2 - rectF.left;
            }
        } else {
            // When the image is wider, a gap on the left is closed by moving left, or else a gap
            // on the right by moving right, so no empty strip shows.
            if (rectF.left > 0) {
                deltaX = -rectF.left;
            } else if (rectF.right < getWidth()) {
                deltaX = getWidth() - rectF.right;
            }
        }
        // The same rule applies vertically: centre when shorter, otherwise close the top or bottom
        // gap.
        if (getHeight() > rectF.height()) {
            if (rectF.top != getHeight() - rectF.bottom) {
                deltaY = (getHeight() - rectF.height()) / 2 - rectF.top;
            }
        } else {
            if (rectF.top > 0) {
                deltaY = -rectF.top;
            } else if (rectF.bottom < getHeight()) {
                deltaY = getHeight() - rectF.bottom;
            }
        }
        // The matrix is only pushed again when a correction is needed.
        if (deltaX != 0 || deltaY != 0) {
            mImageMatrix.postTranslate(deltaX, deltaY);
            setImageMatrix(mImageMatrix);
        }
    }

    private boolean animBack4Small() {
        // Returns true when the image is smaller than fit scale, meaning an animation back to fit
        // has been requested.
        if (getCurScale() < mInitScale) {
            animScale(mInitScale, getWidth() / 2, getHeight() / 2);
            return true;
        }
        return false;
    }

    /**
     * 自动增大或缩小至目标比例,判断正在缩放操作未去执行，双击和滑动同时只有一个操作
     *
     * @param targetScale
     * @param x
     * @param y
     */
    private boolean animScale(float targetScale, float x, float y) {
        // Requests made while an animation runs are dropped. The runnable clears the flag once it
        // reaches its target.
        if (isAnimScale) {
            return false;
        }
        isAnimScale = true;
        // 16 ms is about one frame at 60 fps.
        postDelayed(new AnimScaleRunnable(targetScale, x, y), 16);
        return true;
    }

    private float getCurScale() {
        float[] values = new float[9];
        mImageMatrix.getValues(values);
        // All scaling here is uniform and has no rotation, so the X scale entry is the current
        // zoom.
        return values[Matrix.MSCALE_X];
    }

    private RectF getCurRectF() {
        // Returns the drawable's bounds in view coordinates under the current matrix, or null when
        // there is no drawable.
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return null;
        }
        RectF rectF = new RectF(0, 0, drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight());//左上右下
        mImageMatrix.mapRect(rectF);
        return rectF;
    }

    /**
     * The matrix is reset, so the next init's translate and scale start from the identity.
     */
    public void setImageInit() {
        isInit = false;
        mImageMatrix.reset();
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        // Ignores the argument, so every request, including those made while ImageView is being
        // constructed, keeps the matrix type.
        super.setScaleType(ScaleType.MATRIX);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        afterSetImage();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        afterSetImage();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        afterSetImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The first nonzero size after an image has been set triggers the deferred initial fit.
        if (getDrawable() != null) {
            afterSetImage();
        }
    }

    /**
     * Moves the zoom toward mTargetScale by at most 8% per frame, always about the same centre
     * point.
     */
    class AnimScaleRunnable implements Runnable {
        private static final float PRE_SCALE = 0.08F;
        private static final float SUB_SCALE = 1 - PRE_SCALE;
        private static final float ADD_SCALE = 1 + PRE_SCALE;
        private float mTargetScale;
        private float mCenterX, mCenterY;

        public AnimScaleRunnable(float targetScale, float centerX, float centerY) {
            mTargetScale = targetScale;
            mCenterX = centerX;
            mCenterY = centerY;
        }

        @Override
        public void run() {
            float curScale = getCurScale();
            // The needed ratio is clamped to 0.92 when shrinking and 1.08 when growing. Example:
            // going from 1.6 to 3.2, nine steps of 1.08 reach about 3.198, then the unclamped
            // ratio of about 1.0006 lands on the target.
            float scale = mTargetScale / curScale;
            if (curScale > mTargetScale) {
                if (scale <= SUB_SCALE) {
                    scale = SUB_SCALE;
                }
            }
            if (curScale < mTargetScale) {
                if (scale >= ADD_SCALE) {
                    scale = ADD_SCALE;
                }
            }
            // As in onScale, the bounds are corrected before this step's scale is applied.
            fixBound();
            mImageMatrix.postScale(scale, scale, mCenterX, mCenterY);
            setImageMatrix(mImageMatrix);
            // Stops once the ratio is within 0.1% of 1, which means the last, unclamped step hit
            // the target. Otherwise it runs again next frame.
            if (scale <= 1.001 && scale >= .999) {
                isAnimScale = false;
            } else {
                postDelayed(this, 16);
            }
        }
    }
}
