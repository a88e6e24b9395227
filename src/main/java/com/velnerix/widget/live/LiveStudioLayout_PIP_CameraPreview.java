/*
 * Shows a camera preview inside a small floating window that the user can drag, resize from its
 * bottom-right corner, and tap to toggle between one third of the screen and full screen. init
 * adds a CameraSurfaceView sized to a third of the portrait screen, plus a drag icon pinned to the
 * bottom-right. On ACTION_DOWN, onTouch decides whether the gesture resizes (the touch lands near
 * the corner) or moves the window. It then updates either the preview's layout params or the
 * WindowManager params. setWindowManagerAndParam must be called first for moving and full-screen
 * toggling, and onClick uses mDraging, set in onTouch, to ignore taps that ended a drag or resize.
 */
package com.velnerix.widget.live;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.velnerix.huangfeng.R;
import com.velnerix.util.LogTools;
import com.velnerix.widget.cameraview.CameraSurfaceView;

/**
 * 画中画摄像头预览小窗口
 */
public class LiveStudioLayout_PIP_CameraPreview extends FrameLayout implements View.OnTouchListener, View.OnClickListener {
    private static final String TAG = "LiveStudioLayout_CameraPreview";
    private CameraSurfaceView mCameraGLView;
    private ImageView dragIcon;
    private WindowManager mWindowManager;
    private WindowManager.LayoutParams mWmParams;
    // 控件初始左上右下位置
    private int oriLeft;
    private int oriRight;
    private int oriTop;
    private int oriBottom;
    /**
     * Raw screen coordinates of the previous event, so each resize move adds only the change since
     * the last event.
     */
    private int lastX;
    private int lastY;
    /**
     * Touch position relative to the view on ACTION_DOWN; subtracting it from the raw position
     * keeps the same point of the window under the finger while moving.
     */
    private float mTouchStartX;
    private float mTouchStartY;
    private boolean mIsRight = false;
    /**
     * True once the current gesture has moved or resized the window; onClick checks it so the tap
     * that ends a drag does not also toggle full screen.
     */
    private boolean mDraging = false;
    private boolean isFullScreen = false;
    private int mScreenWidth;// 屏幕宽度
    private int mScreenHeight;// 屏幕高度
    private int mMinWidth;// 允许的最小宽度
    private int mMinHeight;// 允许的最小高度
    /**
     * Chosen once per gesture on ACTION_DOWN: true resizes the preview, false moves the window.
     */
    private boolean isDragScaleView = false;

    public LiveStudioLayout_PIP_CameraPreview(Context context) {
        super(context);
        init();
    }

    public LiveStudioLayout_PIP_CameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LiveStudioLayout_PIP_CameraPreview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LiveStudioLayout_PIP_CameraPreview(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        mCameraGLView = new CameraSurfaceView(getContext());
        setOnClickListener(this);
        setOnTouchListener(this);
        DisplayMetrics dm = new DisplayMetrics();
        final Context appContext = getContext().getApplicationContext();
        ((WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
        mScreenWidth = dm.widthPixels;
        mScreenHeight = dm.heightPixels;
        // Swaps the values so width is always the shorter side, giving portrait sizes in either
        // orientation; for example, a 1920x1080 report becomes width 1080 and height 1920, and the
        // minimum size below becomes 360x640.
        if (mScreenHeight < mScreenWidth) {
            int temp = mScreenHeight;
            mScreenHeight = mScreenWidth;
            mScreenWidth = temp;
        }
        // One third of each portrait dimension; this is also the preview's starting size and the
        // size a tap restores.
        mMinWidth = mScreenWidth / 3;
        mMinHeight = mScreenHeight / 3;
        LayoutParams layoutParams = new LayoutParams(mMinWidth, mMinHeight);
        addView(mCameraGLView, layoutParams);
        dragIcon = new ImageView(getContext());
        dragIcon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_pip_drag));
        LayoutParams dragIconLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Pins the drag icon to the bottom-right corner, where isInResizeCorner detects resize
        // touches.
        dragIconLayoutParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        addView(dragIcon, dragIconLayoutParams);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        LogTools.i(TAG, "onFinishInflate");
    }
    // 传入相机摄像的类型
    public void setDefaultCameraType(int type) {
        mCameraGLView.setDefaultCameraType(type);
    }

    public void switchCamera(int type) {
        mCameraGLView.switchCamera(type);
    }

    // ======================================拖动和放大部分=====================================
    public void setWindowManagerAndParam(WindowManager wm, WindowManager.LayoutParams WMParams) {
        // Without these, drag moves still set mDraging but the window stays where it is.
        this.mWindowManager = wm;
        mWmParams = WMParams;
    }

    /**
     * 判断触控位置是否为缩放区域
     */
    private boolean isInResizeCorner(View view, int x, int y) {

        int left = view.getLeft();
        int right = view.getRight();
        int bottom = view.getBottom();
        int top = view.getTop();

        // x and y are relative to the view, so only its width and height matter: a 360x640 view
        // touched at (330, 610) leaves 30 and 30 to the edges, both under 40, so the touch
        // resizes.
        return ((right - left) - x) < 40 && ((bottom - top) - y) < 40;

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int x = (int) event.getRawX();
        int y = (int) event.getRawY();
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // getX and getY are view-local, while the raw values below are screen coordinates.
            mTouchStartX = event.getX();
            mTouchStartY = event.getY();
            oriLeft = v.getLeft();
            oriRight = v.getRight();
            oriTop = v.getTop();
            oriBottom = v.getBottom();
            lastY = (int) event.getRawY();
            lastX = (int) event.getRawX();
            isDragScaleView = isInResizeCorner(v, (int) mTouchStartX, (int) mTouchStartY);
            // A move gesture resets mDraging only when the window params are set; a resize gesture
            // always resets it.
            if (!isDragScaleView) {
                if (mWmParams != null && mWindowManager != null) {
                    // Restores full opacity at the start of every move gesture and pushes the
                    // params to the window.
                    mWmParams.alpha = 1f;
                    mWindowManager.updateViewLayout(LiveStudioLayout_PIP_CameraPreview.this, mWmParams);
                    mDraging = false;
                }
            } else {
                mDraging = false;
            }
            break;
        case MotionEvent.ACTION_MOVE:
            if (isDragScaleView) {
                // 缩放时镜头位置不动
                int dx = (int) event.getRawX() - lastX;
                int dy = (int) event.getRawY() - lastY;
                lastX = (int) event.getRawX();
                lastY = (int) event.getRawY();
                mDraging = true;
                oriRight += dx;
                oriBottom += dy;
                int height = oriBottom - oriTop;
                int widht = oriLeft + ((mScreenWidth * height) / mScreenHeight);
                // Keeps the bottom edge within the screen height and recomputes the size from the
                // clamped edge.
                if (oriBottom > mScreenHeight) {
                    oriBottom = mScreenHeight;
                    height = oriBottom - oriTop;
                    widht = oriLeft + ((mScreenWidth * height) / mScreenHeight);
                }
                // Below one third of the screen height, the preview snaps to the minimum size on
                // both axes.
                if (height < mMinHeight) {
                    height = mMinHeight;
                    widht = mMinWidth;
                }
                ViewGroup.LayoutParams layoutParams = mCameraGLView.getLayoutParams();
                layoutParams.height = height;
                layoutParams.width = widht;
                mCameraGLView.setLayoutParams(layoutParams);
                LayoutParams dragIconLayoutParam = (LayoutParams) dragIcon.getLayoutParams();
                // Re-applying the icon's params keeps it at the bottom-right as the layout changes
                // size.
                dragIconLayoutParam.gravity = Gravity.RIGHT | Gravity.BOTTOM;
                dragIcon.setLayoutParams(dragIconLayoutParam);
            } else {
                float moveX = event.getX();
                float moveY = event.getY();
                // Movement must exceed 3px on either axis before the gesture counts as a drag.
                if (Math.abs(mTouchStartX - moveX) > 3 || Math.abs(mTouchStartY - moveY) > 3) {
                    mDraging = true;
                    if (mWmParams != null && mWindowManager != null) {
                        // The window origin is the finger's screen position minus the grab offset;
                        // for example, a grab at local (50, 20) with the finger at raw (300, 500)
                        // places the window at (250, 480).
                        mWmParams.x = (int) (x - mTouchStartX);
                        mWmParams.y = (int) (y - mTouchStartY);
                        mWindowManager.updateViewLayout(LiveStudioLayout_PIP_CameraPreview.this, mWmParams);
                    }
                }
            }
            break;
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
            // Re-applies the window params when the gesture ends or is cancelled.
            if (mWmParams != null && mWindowManager != null) {
                mWindowManager.updateViewLayout(LiveStudioLayout_PIP_CameraPreview.this, mWmParams);
            }
            // Clears the grab offset; ACTION_DOWN sets it again for the next gesture.
            mTouchStartX = mTouchStartY = 0;
            break;
        }
        // Returning false leaves the event to the view's own handling, which is what delivers
        // onClick after ACTION_UP.
        return false;
    }

    @Override
    public void onClick(View v) {
        // Taps that ended a drag or resize are ignored.
        if(!mDraging){
            ViewGroup.LayoutParams layoutParams = mCameraGLView.getLayoutParams();
            if(isFullScreen){
                // Leaving full screen restores the one-third size but keeps the window at the
                // origin it was moved to.
                layoutParams.width = mScreenWidth / 3;
                layoutParams.height = mScreenHeight / 3;
            }else{
                // Entering full screen fills the portrait screen size and moves the window to (0,
                // 0).
                layoutParams.width = mScreenWidth ;
                layoutParams.height = mScreenHeight ;
                mWmParams.x = 0;
                mWmParams.y = 0;
                mWindowManager.updateViewLayout( LiveStudioLayout_PIP_CameraPreview.this, mWmParams);
            }
            mCameraGLView.setLayoutParams(layoutParams);
            isFullScreen = !isFullScreen;
        }
    }
}
