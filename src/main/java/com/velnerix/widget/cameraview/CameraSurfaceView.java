/*
 * Hosts the camera preview on its surface by driving the shared CameraWrapper singleton. When the
 * surface is created, it records the screen size and display rotation, opens a camera and starts
 * the preview on this view's holder from the open callback. A layout change that comes with a new
 * display rotation is passed to the wrapper, and destruction of the surface stops and releases the
 * camera. switchCamera reuses the screen size recorded in surfaceCreated, so it depends on the
 * surface having been created first.
 */
package com.velnerix.widget.cameraview;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import com.velnerix.util.LogTools;

public class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    public static final String TAG = "CameraSurfacePreview";

    Context mContext;
    SurfaceHolder mSurfaceHolder;
    CameraWrapper mCameraWrapper;

    private int screenWidth;

    private int screenHeight;

    private int curRotation;

    public CameraSurfaceView(Context context) {
        super(context);
        mSurfaceHolder = getHolder();
        mContext = getContext();

        // A transparent pixel format, plus the push-buffers type that older platforms need for a
        // camera preview surface.
        mSurfaceHolder.setFormat(PixelFormat.TRANSPARENT);
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        mSurfaceHolder.addCallback(this);
    }

    public CameraSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSurfaceHolder = getHolder();
        mContext = getContext();

        mSurfaceHolder.setFormat(PixelFormat.TRANSPARENT);
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        mSurfaceHolder.addCallback(this);
    }

    @Override
    public void surfaceCreated(final SurfaceHolder holder) {
        Log.i(TAG, "surfaceCreated...");

        // The full screen size is passed as the requested preview size, not this view's size. The
        // wrapper swaps the values into landscape order.
        DisplayMetrics dm = new DisplayMetrics();
        Display display = ((WindowManager) getContext().getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        display.getMetrics(dm);
        this.screenWidth = dm.widthPixels;
        this.screenHeight = dm.heightPixels;

        curRotation = display.getRotation();

        // The wrapper runs this callback even when no camera opened. In that case the preview
        // start only records sizes.
        CameraWrapper.getInstance().doOpenCamera(new CameraWrapper.CamOpenOverCallback() {
            @Override
            public void cameraHasOpened() {
                CameraWrapper.getInstance().doStartPreview(holder,
                        screenWidth, screenHeight, getContext());
            }
        });

        // Only a rotation that differs from the last recorded one is forwarded. Layout passes
        // without a rotation change do nothing.
        addOnLayoutChangeListener(new OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
                                       int oldTop, int oldRight, int oldBottom) {
                LogTools.i(TAG, "CameraSurfaceView onlayoutchange");
                Display display = ((WindowManager) getContext().getSystemService(
                        Context.WINDOW_SERVICE)).getDefaultDisplay();
                int r = display.getRotation();
                if (curRotation != r) {
                    curRotation = r;
                    OrientationChanged(r);
                }
            }
        });
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.i(TAG, "surfaceChanged...");
    }

    /**
     * Reopens the camera and starts the preview on this view's own holder with the given size.
     */
    private void openCamera(final int width, final int height) {
        CameraWrapper.getInstance().doOpenCamera(new CameraWrapper.CamOpenOverCallback() {
            @Override
            public void cameraHasOpened() {
                CameraWrapper.getInstance().doStartPreview(getSurfaceHolder(),
                        width, height, getContext());
            }
        });
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i(TAG, "surfaceDestroyed...");
        // Releases the camera so another view or process can open it. The next surfaceCreated
        // opens it again.
        CameraWrapper.getInstance().doStopCamera();
    }

    public SurfaceHolder getSurfaceHolder() {
        return mSurfaceHolder;
    }

    /**
     * The wrapper releases the current camera and records the new type, and then a camera of that
     * facing is opened. Before surfaceCreated has run, the requested size is 0x0.
     */
    public void switchCamera(int cameraType) {
        CameraWrapper.getInstance().switchCamera(cameraType);
        openCamera(screenWidth, screenHeight);
    }

    /**
     * Only sets the wrapper's facing choice; it takes effect at the next open.
     */
    public void setDefaultCameraType(int cameraType) {
        CameraWrapper.getInstance().setDefaultCameraType(cameraType);
    }

    protected void OrientationChanged(int rotation) {
        CameraWrapper.getInstance().setRotation(rotation);
    }
}
