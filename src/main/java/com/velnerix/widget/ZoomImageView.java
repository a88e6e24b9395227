/*
 * Shows a drawable through one private matrix that supports pinch zoom, one-finger panning while
 * zoomed in, and an animated double-tap toggle. When both a drawable and a non-zero size exist,
 * the image is fitted and centred once, and that fit sets the allowed zoom range. Pinch, pan and
 * animation steps all post-multiply the same matrix and then call fixBound, which keeps the image
 * centred or its edges flush with the view. The isInit flag blocks refitting until setImageInit
 * clears it, and isAnimScale lets only one zoom animation run at a time.
 */
package com.velnerix.widget;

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

public class ZoomImageView extends ImageView implements ScaleGestureDetector.OnScaleGestureListener,
		GestureDetector.OnDoubleTapListener {

	/**
	 * Every fit, zoom and pan step post-multiplies this one matrix and pushes it back with
	 * setImageMatrix. It only ever receives uniform scales and translations, so its x scale is the
	 * current zoom.
	 */
	private Matrix mImageMatrix;
	private ScaleGestureDetector mScaleGestureDetector;

	private GestureDetector mClickGestureDetector;

	private float mInitScale;

	private float mMinScale;

	private float mMaxScale;

	private float mLastX;

	private float mLastY;

	/**
	 * Pointer count seen on the previous event. When it changes, the pan reference point is reset
	 * so that adding or lifting a finger does not make the image jump.
	 */
	private int mLastPointerCount;

	private boolean isDragging;

	private int mTouchSlop;

	// 缩放动画进行中
	private boolean isAnimScale;

	// 初始化标志
	private boolean isInit;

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
		// setScaleType is overridden below to force MATRIX whatever is passed, because every
		// transform here goes through setImageMatrix.
		setScaleType(ScaleType.MATRIX);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mScaleGestureDetector = new ScaleGestureDetector(context, this);
		mClickGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener());
		mClickGestureDetector.setOnDoubleTapListener(this);
		mImageMatrix = new Matrix();
	}

	/**
	 * Returns early until a drawable and a non-zero size both exist, which is why it runs from the
	 * image setters and from onSizeChanged. Example: a 1080x1920 view and a 540x540 drawable give
	 * width scale 2 and height scale about 3.56, so init is 2, max 8 and min 1.
	 */
	private void afterSetImage() {
		if (isInit || mImageMatrix == null)
			return;
		Drawable drawable = getDrawable();
		if (drawable == null || getWidth() == 0 || getHeight() == 0)
			return;
		isInit = true;
		int bw = drawable.getIntrinsicWidth();
		int bh = drawable.getIntrinsicHeight();
		float widthScale = getWidth() * 1.0f / bw;
		float heightScale = getHeight() * 1.0f / bh;
		mInitScale = Math.min(widthScale, heightScale);
		mMaxScale = mInitScale * 4;
		mMinScale = mInitScale / 2;
		mImageMatrix.reset();
		// The centring offset is computed in integer arithmetic, so an odd size difference loses
		// half a pixel. In the example above it is (270, 690), and the scale then pivots on the
		// view centre (540, 960).
		mImageMatrix.postTranslate((getWidth() - bw) / 2, (getHeight() - bh) / 2);
		mImageMatrix.postScale(mInitScale, mInitScale, getWidth() / 2, getHeight() / 2);
		setImageMatrix(mImageMatrix);
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		float scale = detector.getScaleFactor();
		float x = detector.getFocusX();
		float y = detector.getFocusY();
		float curScale = getCurScale();

		// Clamps the step so the result stays within [mMinScale, mMaxScale]. Example: current 6
		// and factor 1.5 would give 9 against a max of 8, so the step becomes 8/6 ≈ 1.333.
		if (curScale * scale > mMaxScale) {
			scale = mMaxScale / curScale;
		}

		if (curScale * scale < mMinScale) {
			scale = mMinScale / curScale;
		}

		// This corrects the matrix as it stood before this step's scale. The scale applied just
		// below is corrected on the next scale event or in onScaleEnd.
		fixBound();

		mImageMatrix.postScale(scale, scale, x, y);
		setImageMatrix(mImageMatrix);
		return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		return true;
	}

	/**
	 * A pinch that ends below the fit scale animates back to it about the view centre; otherwise
	 * the image is only re-clamped. animBack4Small returns true even when animScale refused
	 * because an animation was already running.
	 */
	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		// 放大缩小
		if (!animBack4Small()) {
			fixBound();
		}
	}

	/**
	 * 缩小回弹
	 *
	 * @return 是否需要回弹
	 */
	private boolean animBack4Small() {
		if (getCurScale() < mInitScale) {
			animScale(mInitScale, getWidth() / 2, getHeight() / 2);
			return true;
		}
		return false;
	}

	/**
	 * function:缩放到某个大小
	 *
	 * @param targetScale 目标大小
	 * @param centerX 中心点X
	 * @param centerY 中心点Y
	 * @return 是否需要缩放
	 */
	private boolean animScale(float targetScale, float centerX, float centerY) {
		// A request made while an animation is running is dropped. The runnable clears the flag
		// only when it reaches its target.
		if (isAnimScale) {
			return false;
		}
		isAnimScale = true;
		// The first step runs after 16 ms, about one frame at 60 Hz. Each step reposts itself with
		// the same delay.
		postDelayed(new AnimScaleRunnable(targetScale, centerX, centerY), 16);
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// An event the double-tap detector consumes is not passed to the scale detector or the pan
		// code.
		if (mClickGestureDetector.onTouchEvent(event)) {
			return true;
		}

		mScaleGestureDetector.onTouchEvent(event);

		int pointerCount = event.getPointerCount();
		// These are the first pointer's coordinates, which are only used for panning when one
		// pointer is down.
		float x = event.getX();
		float y = event.getY();

		if (mLastPointerCount != pointerCount) {
			mLastX = x;
			mLastY = y;
		}
		mLastPointerCount = pointerCount;

		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Clearing the count makes the next touch-down count as a change, so it starts a fresh
			// reference point.
			mLastPointerCount = 0;
			isDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// 移动
			float dx = x - mLastX;
			float dy = y - mLastY;
			if (pointerCount == 1) {
				// The reference point is held until the slop is first exceeded, so this compares
				// distance from touch-down; after that every movement pans.
				if (!isDragging && Math.abs(dx) < mTouchSlop && Math.abs(dy) <= mTouchSlop) {
					x = mLastX;
					y = mLastY;
					break;
				}
				isDragging = true;
				// At or below the fit scale, one-finger moves still count as dragging but leave
				// the image where it is.
				if (getCurScale() > mInitScale) {
					mImageMatrix.postTranslate(dx, dy);
					setImageMatrix(mImageMatrix);
					fixBound();
				}
			}
			break;
		default:
			break;
		}

		mLastX = x;
		mLastY = y;

		// While zoomed in, the parent pager is asked not to intercept, so horizontal pans move the
		// image instead of flipping pages.
		if (getParent() instanceof ViewPager) {
			if (getCurScale() > mInitScale) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
		}

		// Always consumes the event so the view keeps receiving the rest of the gesture.
		return true;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		// A confirmed single tap arrives only once the double-tap timeout has passed, so click
		// listeners do not fire on the first tap of a double tap.
		performClick();
		return true;
	}

	/**
	 * When zoomed in, returns to the fit scale about the centre; otherwise zooms to half the max
	 * about the tapped point. With init 2 and max 8, that target is 4, which is twice the fit.
	 */
	@Override
	public boolean onDoubleTap(MotionEvent e) {
		// 放大缩小
		if (getCurScale() > mInitScale) {
			animScale(mInitScale, getWidth() / 2, getHeight() / 2);
		} else {
			animScale(mMaxScale / 2, e.getX(), e.getY());
		}
		return true;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

	/**
	 * Example: in a 1080-wide view, an image 800 wide with its left edge at 100 has unequal
	 * margins, so dx = (1080 - 800) / 2 - 100 = 40. An image wider than the view with its left
	 * edge at 30 gets dx = -30, closing the gap.
	 */
	private void fixBound() {
		RectF rectF = getCurRectF();
		if (rectF == null)
			return;
		float dx = 0;
		float dy = 0;
		// rectF 为视图自身坐标系
		if (getWidth() > rectF.width()) {
			if (rectF.left != (getWidth() - rectF.right))
				dx = (getWidth() - rectF.width()) / 2 - rectF.left;
		} else if (rectF.left > 0) {
			dx = -rectF.left;
		} else if (rectF.right < getWidth()) {
			dx = getWidth() - rectF.right;
		}
		if (getHeight() > rectF.height()) {
			if (rectF.top != (getHeight() - rectF.bottom))
				dy = (getHeight() - rectF.height()) / 2 - rectF.top;
		} else if (rectF.top > 0) {
			dy = -rectF.top;
		} else if (rectF.bottom < getHeight()) {
			dy = getHeight() - rectF.bottom;
		}

		// 平移
		if (dx != 0 || dy != 0) {
			mImageMatrix.postTranslate(dx, dy);
			setImageMatrix(mImageMatrix);
		}
	}

	/**
	 * The x scale stands for the whole zoom, because only uniform scales are ever applied to the
	 * member matrix.
	 */
	private float getCurScale() {
		// 使用成员的Matrix
		float[] values = new float[9];
		mImageMatrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	/**
	 * Maps the drawable's intrinsic bounds through the matrix into view coordinates. Returns null
	 * when no drawable is set.
	 */
	private RectF getCurRectF() {
		Drawable drawable = getDrawable();
		if (drawable == null)
			return null;
		RectF rectF = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		mImageMatrix.mapRect(rectF);
		return rectF;
	}

	/**
	 * The next image setter or size change refits the image, so call this before setting a new
	 * image.
	 */
	public void setImageInit() {
		isInit = false;
	}

	@Override
	public void setScaleType(ScaleType scaleType) {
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
		// Sizes are still 0 on the first setter calls during inflation, so the one-time fit
		// usually happens here.
		afterSetImage();
	}

	/**
	 * function:缩放的Runnable
	 */
	class AnimScaleRunnable implements Runnable {

		/**
		 * Each animation frame scales by at most 8% in either direction.
		 */
		private static final float PRE_SCALE = 0.08f;

		private static final float SUB_SCALE = 1 - PRE_SCALE;

		private static final float ADD_SCALE = 1 + PRE_SCALE;

		/** 目标大小 */
		private float mTargetScale;
		/** 中心点X */
		private float mCenterX;
		/** 中心点Y */
		private float mCenterY;

		/**
		 * function:创造一个缩放Runnable
		 *
		 * @param targetScale 目标大小
		 * @param centerX 中心点X
		 * @param centerY 中心点Y
		 */
		public AnimScaleRunnable(float targetScale, float centerX, float centerY) {
			mTargetScale = targetScale;
			mCenterX = centerX;
			mCenterY = centerY;
		}

		@Override
		public void run() {
			// Example: from 2 to target 4, frames multiply by 1.08 about nine times (1.08^9 ≈
			// 1.999). The final ratio of about 1.0005 is applied and ends the animation.
			float curScale = getCurScale();

			float preScale = 1.0f;
			float cutScale = mTargetScale / curScale;
			if (curScale > mTargetScale) {
				if (cutScale <= SUB_SCALE) {
					preScale = SUB_SCALE;
				} else {
					preScale = cutScale;
				}
			}
			if (curScale < mTargetScale) {
				if (cutScale >= ADD_SCALE) {
					preScale = ADD_SCALE;
				} else {
					preScale = cutScale;
				}
			}

			// As in onScale, this clamps the previous frame before the new step is applied.
			fixBound();

			mImageMatrix.postScale(preScale, preScale, mCenterX, mCenterY);
			setImageMatrix(mImageMatrix);

			// A step within 0.1% of 1 counts as arrival, so the runnable stops reposting and
			// allows new animations.
			if (preScale > 1.001 || preScale < 0.999) {
				postDelayed(this, 16);
			} else {
				isAnimScale = false;
			}
		}
	}
}
