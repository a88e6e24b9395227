/*
 * Hosts a camera preview surface, either as a small draggable picture-in-picture box or at full
 * size. init creates a CameraVideoSurfaceView and sizes it to one third of the screen on each
 * axis, or to match its parent when isPip is false. In PiP mode it also adds a drag handle. It
 * then starts the front camera, using a rotation from getRotation. In PiP mode, onTouch either
 * moves the floating window through the WindowManager and params given to
 * setWindowManagerAndParam, or resizes the preview when the touch starts near the bottom-right
 * corner. onClick toggles full screen unless that gesture dragged. release stops the video source
 * and, in PiP mode, saves the window position to preferences.
 */
package com.velnerix.widget.live;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.velnerix.huangfeng.R;
import com.velnerix.magicsdk.core.Size;
import com.velnerix.magicsdk.core.video.CameraVideoSurfaceView;
import com.velnerix.magicsdk.core.video.VideoSource;
import com.velnerix.util.LogTools;
import com.velnerix.util.PrefrenceUtil;

/**
 * 画中画摄像头预览。此类包含CameraVideoSurfaceView。
 */
public class LiveStudioLayout_PIPPreCameraView extends FrameLayout implements View.OnTouchListener, View.OnClickListener {
    private static final String TAG = "PIPPreCameraView";

    public LiveStudioLayout_PIPPreCameraView(Context context) {
        super(context);
        init();
    }

    public LiveStudioLayout_PIPPreCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LiveStudioLayout_PIPPreCameraView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LiveStudioLayout_PIPPreCameraView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Flipped by each onClick that is not a drag; starts as the small box.
     */
    private boolean isFullScreen = false;
    /**
     * Facing chosen by switchCamera and used by changeCameraOrientation. init always starts the
     * front camera, which matches this initial value.
     */
    private int cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
    private VideoSource vs;

    private CameraVideoSurfaceView mCameraGLView;
    /**
     * Touch position relative to the view at ACTION_DOWN; it is subtracted from raw coordinates so
     * the grabbed spot stays under the finger.
     */
    private float mTouchStartX;
    private float mTouchStartY;
    /**
     * Set once the current gesture moves or resizes; onClick does nothing while it is true.
     */
    private boolean mDraging;
    protected WindowManager wManager;
    protected WindowManager.LayoutParams wmParams;

    /**
     * The only constructor that can make isPip false. The others keep the field's default of true
     * and so always build the PiP form with its touch handling.
     */
    public LiveStudioLayout_PIPPreCameraView(Context context, boolean isPip) {
        super(context);
        this.isPip = isPip;
        init();
    }

    /**
     * Measured once in init from the default display and not updated afterwards.
     */
    private int mScreenHeight;
    private int mScreenWidth;
    private int mMinWidth;
    private int mMinHeight;

    /**
     * Stops the video first, then, in PiP mode, stores the window's x and y under the keys that
     * onClick reads back.
     */
    public void release(){
        releaseVS();
        detachFromWindow();
    }

    private boolean isPip = true;
    private void init() {
        mCameraGLView = new CameraVideoSurfaceView(getContext());
        if (isPip) {
            setOnClickListener(this);
            setOnTouchListener(this);
        }

        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getMetrics(dm);
        mScreenWidth = dm.widthPixels;
        mScreenHeight = dm.heightPixels;
        // Example: a 1080x1920 display gives a 360x640 box. The same size is passed to
        // startVideoSource even when the non-PiP view fills its parent.
        mMinWidth = mScreenWidth / 3;
        mMinHeight = mScreenHeight / 3;
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(mMinWidth, mMinHeight);
        if (!isPip)
            layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        addView(mCameraGLView, layoutParams);

        if (isPip) {
            dragIcon = new ImageView(getContext());
            dragIcon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_pip_drag));
            FrameLayout.LayoutParams dragIconLayoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dragIconLayoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            addView(dragIcon, dragIconLayoutParams);
        }

        // The starting rotation is kept so changeCameraOrientation can tell later whether the
        // display has turned.
        Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        curRotation = display.getRotation();
        Log.e(TAG, "startVideoSource:" + this);
        vs = mCameraGLView.startVideoSource(
                new Size(mMinWidth, mMinHeight),
                getRotation(curRotation, Camera.CameraInfo.CAMERA_FACING_FRONT),
                Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    /**
     * Converts a Surface.ROTATION_* value to degrees, and combines it with the sensor orientation
     * of the first camera whose facing equals cameraID. If no camera matches, info still holds the
     * last camera read, and its facing decides the formula. An unknown rotate value counts as 0
     * degrees, and with no cameras the result is 0.
     */
    private int getRotation(int rotate, int cameraID) {
        boolean isFrontFacing = true;
        LogTools.v(TAG, "setRotation:");
        int result = 0;
        int degrees = 0;

        switch (rotate) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        Camera.CameraInfo info = new Camera.CameraInfo();
        int numberOfCameras = Camera.getNumberOfCameras();

        if (numberOfCameras > 0) {
            int i = 0;
            for (; i < numberOfCameras; i++) {

                Camera.getCameraInfo(i, info);
                if (info.facing == cameraID) {
                    break;
                }
            }

            isFrontFacing = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;

            if (isFrontFacing) {
                // Front example: sensor 270 at display 0 gives 270, then the mirror step gives
                // (360 - 270) % 360 = 90. Back example: sensor 90 at display 270 gives (90 - 270 +
                // 360) % 360 = 180.
                result = (info.orientation + degrees) % 360;
                result = (360 - result) % 360;  // compensate the mirror
            } else {  // back-facing
                result = (info.orientation - degrees + 360) % 360;
            }
        }
        return result;
    }

    private ImageView dragIcon;

    /**
     * Window position saved by detachFromWindow and read by onClick when expanding to full screen.
     */
    public static final String KEY_PIPCAMERA_WINDOW_X = "pipcamera_window_x";
    public static final String KEY_PIPCAMERA_WINDOW_Y = "pipcamera_window_y";

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        LogTools.i(TAG, "onFinishInflate");
    }

    /**
     * In PiP mode this must be called before a click expands the view or detachFromWindow runs,
     * because both read wmParams without a null check.
     */
    public void setWindowManagerAndParam(WindowManager wm, WindowManager.LayoutParams mWmParams) {
        wManager = wm;
        wmParams = mWmParams;
    }

    /**
     * True selects the front camera and false the back. The preview switches at once, but the
     * preview rotation is recomputed only when changeCameraOrientation next sees a different
     * display rotation.
     */
    public void switchCamera(boolean cameraFacing) {
        if (cameraFacing) {
            cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
        } else {
            cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
        }
        mCameraGLView.switchCameraFacing(cameraId);
    }

    private int curRotation;

    /**
     * Reads the display rotation and pushes a new preview rotation only when it differs from
     * curRotation, so repeated calls with no change do nothing.
     */
    public void changeCameraOrientation() {

        Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int rotation = display.getRotation();
        if (rotation != curRotation) {
            curRotation = rotation;
            if (mCameraGLView != null)
                mCameraGLView.setPreviewRotation(getRotation(curRotation, cameraId));
        }
    }

    private int oriLeft;      //按下时视图的位置.
    private int oriRight;
    private int oriTop;
    private int oriBottom;

    /**
     * x and y are touch coordinates relative to the view. Example: in a 360x640 box, a touch at
     * (330, 610) is 30 px from both edges, below 40, so it resizes; a touch at (300, 610) is 60 px
     * from the right edge, so it drags.
     */
    private boolean isInResizeCorner(View v, int x, int y) {
        int left = v.getLeft();
        int right = v.getRight();
        int bottom = v.getBottom();
        int top = v.getTop();

        int min = 40;
        return ((right - left - x) < min) && ((bottom - top - y) < min);
    }

    private boolean isDragScaleView = false;
    private int lastX, lastY;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Raw screen coordinates position the window, while getX and getY give the offset inside
        // the view.
        int x = (int) event.getRawX();
        int y = (int) event.getRawY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mTouchStartX = event.getX();
                mTouchStartY = event.getY();
                oriLeft = v.getLeft();
                oriRight = v.getRight();
                oriTop = v.getTop();
                oriBottom = v.getBottom();
                lastY = (int) event.getRawY();//当手指按下的时候
                lastX = (int) event.getRawX();

                // Chosen once at ACTION_DOWN; every move in this gesture then either resizes or
                // drags.
                isDragScaleView = isInResizeCorner(v, (int) mTouchStartX, (int) mTouchStartY);

                if (!isDragScaleView) {
                    if (wmParams != null && wManager != null) {
                        wmParams.alpha = 1.0f;
                        wManager.updateViewLayout(this, wmParams);
                        mDraging = false;
                    }
                } else {
                    mDraging = false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (isDragScaleView) {
                    if (mCameraGLView != null)
                        mCameraGLView.setNeedUpdateInSurfaceChange(false);
                    int dy = (int) event.getRawY() - lastY;
                    int dx = (int) event.getRawX() - lastX;
                    lastY = (int) event.getRawY();
                    lastX = (int) event.getRawX();
                    mDraging = true;

                    // The right and bottom edges follow the finger by the distance moved since the
                    // last event. Width is set equal to height, so the box stays square. Example:
                    // with top 0, bottom 640 and a move of +20, bottom becomes 660 and the box
                    // becomes 660x660.
                    oriRight += dx;
                    oriBottom += dy;
                    int width, height;
                    height = oriBottom - oriTop;
                    width = height;
                    //限制在手机屏幕范围内
                    if (oriBottom > mScreenHeight) {
                        oriBottom = mScreenHeight;
                        height = oriBottom - oriTop;
                        width = height;
                        if (oriLeft + width > mScreenWidth) {
                            oriRight = mScreenWidth;
                            width = oriRight - oriLeft;
                            height = width;
                        }
                    }

                    // Below the minimum, the box returns to the one-third size, which is not
                    // square. Example: on 1080x1920, a height of 300 becomes 360x640.
                    if (height < mMinHeight) {
                        height = mMinHeight;
                        width = mMinWidth;
                    }

                    ViewGroup.LayoutParams layoutParams = mCameraGLView.getLayoutParams();
                    layoutParams.height = height;
                    layoutParams.width = width;
                    mCameraGLView.setLayoutParams(layoutParams);

                    // Gravity is reapplied so the handle stays at the bottom-right of the resized
                    // preview.
                    FrameLayout.LayoutParams dragIconLayoutParam = (LayoutParams) dragIcon.getLayoutParams();
                    dragIconLayoutParam.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                    dragIcon.setLayoutParams(dragIconLayoutParam);

                } else {
                    float moveX = event.getX();
                    float moveY = event.getY();
                    // A drag starts only after the finger moves more than 3 px on either axis.
                    // mDraging then stops onClick from toggling full screen.
                    if (Math.abs(mTouchStartX - moveX) > 3
                            || Math.abs(mTouchStartY - moveY) > 3) {
                        mDraging = true;
                        if (wmParams != null && wManager != null) {
                            // Example: pressed at (50, 40) inside the view with the finger now at
                            // raw (500, 800), the window moves to (450, 760).
                            wmParams.x = (int) (x - mTouchStartX);
                            wmParams.y = (int) (y - mTouchStartY);
                            wManager.updateViewLayout(this, wmParams);
                        }
                    }
                }

                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mCameraGLView != null)
                    mCameraGLView.setNeedUpdateInSurfaceChange(true); //手指离开屏幕,位置改变了.需要刷新surface.
                if (wmParams != null && wManager != null)
                    wManager.updateViewLayout(this, wmParams);
                // Offsets reset so the next gesture starts from its own ACTION_DOWN values.
                mTouchStartY = 0;
                mTouchStartX = 0;
                break;
            default:
                break;
        }

        // Returning false lets the view's own touch handling run, which is how onClick still fires
        // after ACTION_UP.
        return false;
    }

    @Override
    public void onClick(View v) {
        if (!mDraging) {
            ViewGroup.LayoutParams layoutParams = mCameraGLView.getLayoutParams();
            if (isFullScreen) {
                layoutParams.width = mScreenWidth / 3;
                layoutParams.height = mScreenHeight / 3;
            } else {
                layoutParams.width = mScreenWidth;
                layoutParams.height = mScreenHeight;
                wmParams.x = PrefrenceUtil.getSettingInt(getContext(), KEY_PIPCAMERA_WINDOW_X, mScreenWidth / 2);
                wmParams.y = PrefrenceUtil.getSettingInt(getContext(), KEY_PIPCAMERA_WINDOW_Y, mScreenHeight / 2);
                wManager.updateViewLayout(this, wmParams);
            }
            mCameraGLView.setLayoutParams(layoutParams);
            isFullScreen = !isFullScreen;
        }
    }

    private void releaseVS(){
        if(mCameraGLView!=null){
            mCameraGLView.stopVideoSource();
        }
    }

    /**
     * Removes nothing from the window; in PiP mode it only writes wmParams.x and y to preferences.
     */
    public void detachFromWindow() {
        if (isPip) {
            PrefrenceUtil.putSettingInt(getContext(), KEY_PIPCAMERA_WINDOW_X, wmParams.x);
            PrefrenceUtil.putSettingInt(getContext(), KEY_PIPCAMERA_WINDOW_Y, wmParams.y);
        }
    }

    /**
     * Asks the surface view for its source instead of returning the vs field stored in init.
     */
    public VideoSource getVideoSource() {
        return mCameraGLView.getVideoSource();
    }
}
