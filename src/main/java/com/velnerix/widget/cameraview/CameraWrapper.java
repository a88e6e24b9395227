/*
 * Holds the single process-wide android.hardware.Camera behind a lazily created singleton.
 * doOpenCamera picks a camera by facing, falls back to the default camera, reports failures as
 * CameraErrorEvent on the EventBus and then always runs the caller's callback. doStartPreview puts
 * the requested size into landscape order, attaches a surface or texture and, through initCamera,
 * sets format, focus, frame rate, preview size and display rotation before starting the preview.
 * doStopCamera must release the camera before another is opened, which switchCamera does before
 * changing the facing.
 */
package com.velnerix.widget.cameraview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.velnerix.bean.event.CameraErrorEvent;
import com.velnerix.util.LogTools;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

@SuppressLint("NewApi")
public class CameraWrapper {

    private static final String TAG = "CameraWrapper";

    /**
     * Created on first getInstance call and never cleared, so every caller shares the same camera
     * state.
     */
    private static CameraWrapper mCameraWrapper;

    private Camera mCamera;

    private Camera.Parameters mCameraParamters;
    private boolean mIsPreviewing = false;
    private float mPreviewRate = -1f;

    public static final int CAMERA_TYPE_NO = -1;

    /**
     * Only CAMERA_TYPE_FRONT is compared against; every other value selects a back-facing camera.
     */
    public static final int CAMERA_TYPE_FRONT = 1;

    public static final int CAMERA_TYPE_BACK = 2;

    private int defaultCameraType = CAMERA_TYPE_BACK;

    /**
     * Requested preview size in landscape order. doStartPreview overwrites it, and initCamera
     * matches it to a supported size.
     */
    public int mHeight = 720;
    public int mWidth = 1280;

    /**
     * Sized for NV21 at 12 bits per pixel: 1280 * 720 * 3 / 2 = 1,382,400 bytes.
     */
    private byte[] mImageCallbackBuffer = new byte[mWidth * mHeight * 3 / 2];

    /**
     * Synchronized so concurrent first calls cannot create two instances.
     */
    public static synchronized CameraWrapper getInstance() {
        if (mCameraWrapper == null) {
            mCameraWrapper = new CameraWrapper();
        }
        return mCameraWrapper;
    }

    private CameraWrapper() {

    }

    public void setDefaultCameraType(int cameraType) {
        defaultCameraType = cameraType;
    }

    /**
     * mCamera is not cleared on entry, so a camera still open from before counts as opened in the
     * checks below. Callers release it first through doStopCamera.
     */
    public void doOpenCamera(CamOpenOverCallback callback) {
        LogTools.i(TAG, "Camera open....");
        int numCameras = Camera.getNumberOfCameras();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        boolean wantFront = defaultCameraType == CAMERA_TYPE_FRONT;
        // Takes the first camera whose facing matches, so with several such cameras the lowest
        // index wins.
        for (int i = 0; i < numCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == (wantFront ? Camera.CameraInfo.CAMERA_FACING_FRONT
                    : Camera.CameraInfo.CAMERA_FACING_BACK)) {
                try {
                    mCamera = Camera.open(i);
                } catch (Exception e) {
                    // On failure this posts an open error and stops searching; the fallback below
                    // then tries the default camera.
                    EventBus.getDefault().post(new CameraErrorEvent(CameraErrorEvent.State_Open_Error));
                }
                break;
            }
        }
        if (mCamera == null) {
            LogTools.d(TAG, "No front-facing camera found; opening default");
            try {
                // The no-argument open returns the first back-facing camera, or null when the
                // device has none.
                mCamera = Camera.open();
            } catch (Exception e) {
                EventBus.getDefault().post(new CameraErrorEvent(CameraErrorEvent.State_Open_Error));
            }
        }
        if (mCamera == null) {
            // Posted when both attempts left no camera, so one failed open can post the open error
            // up to three times.
            EventBus.getDefault().post(new CameraErrorEvent(CameraErrorEvent.State_Open_Error));
        }
        LogTools.i(TAG, "Camera open over....");
        // Called on the same thread, after success or failure, so the callback must handle a
        // missing camera.
        callback.cameraHasOpened();
    }

    /**
     * Releases the current camera before changing the facing, so the caller's next doOpenCamera
     * can open the new one.
     */
    public void switchCamera(int cameraType) {
        doStopCamera();
        setDefaultCameraType(cameraType);
    }

    public void doStartPreview(SurfaceHolder surfaceHolder, int width, int height,
                               Context context) {
        LogTools.i(TAG, "doStartPreview...");
        // Swaps a portrait request into landscape order. Example: 1080x1920 becomes mWidth 1920
        // and mHeight 1080.
        if (width < height) {
            mWidth = height;
            mHeight = width;
        } else {
            mWidth = width;
            mHeight = height;
        }
        // The buffer is resized from the requested size, not from the preview size that initCamera
        // later chooses.
        mImageCallbackBuffer = new byte[mWidth * mHeight * 3 / 2];
        // A running preview is stopped before the new surface is attached and the parameters are
        // changed.
        if (mIsPreviewing) {
            mCamera.stopPreview();
            mIsPreviewing = false;
        }
        if (mCamera != null) {
            try {
                // An IOException here is only printed, and initCamera still configures the camera
                // and starts the preview.
                mCamera.setPreviewDisplay(surfaceHolder);
            } catch (IOException e) {
                e.printStackTrace();
            }
            initCamera(context);
        }
    }

    /**
     * Same steps as the SurfaceHolder version, with the preview going into a SurfaceTexture
     * instead.
     */
    public void doStartPreview(SurfaceTexture surface, int width, int height, Context context) {
        LogTools.i(TAG, "doStartPreview()");
        if (width < height) {
            mWidth = height;
            mHeight = width;
        } else {
            mWidth = width;
            mHeight = height;
        }
        mImageCallbackBuffer = new byte[mWidth * mHeight * 3 / 2];
        if (mIsPreviewing) {
            mCamera.stopPreview();
            mIsPreviewing = false;
        }
        if (mCamera != null) {
            try {
                mCamera.setPreviewTexture(surface);
            } catch (IOException e) {
                e.printStackTrace();
            }
            initCamera(context);
        }
    }

    public void doStopCamera() {
        LogTools.i(TAG, "doStopCamera");
        if (mCamera != null) {
            // The preview callback is cleared before stopping, and all flags are reset before
            // release so that a later open starts clean.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mIsPreviewing = false;
            mPreviewRate = -1f;
            mCamera.release();
            mCamera = null;
        }
    }

    private void initCamera(Context context) {
        if (mCamera != null) {
            // All parameter changes are collected on this copy and applied in one setParameters
            // call before startPreview.
            mCameraParamters = mCamera.getParameters();
            mCameraParamters.setPreviewFormat(ImageFormat.NV21);
            mCameraParamters.setFlashMode("off"); // 无闪光灯
            mCameraParamters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO); // 自动白平衡

            Display display = ((WindowManager) context.getSystemService(
                    Context.WINDOW_SERVICE)).getDefaultDisplay();
            int rotation = display.getRotation();
            // Display orientation is set from the current facing choice and the current display
            // rotation.
            setRotation(rotation);

            // Queues the buffer on the camera; frames fill it only for a buffered preview
            // callback.
            mCamera.addCallbackBuffer(mImageCallbackBuffer);

            // Continuous video focus is set only when the camera lists it, and otherwise the
            // camera's default focus stays.
            if (mCameraParamters.getSupportedFocusModes().contains(
                    Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                mCameraParamters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }

            List<int[]> supportedFpsRange = mCameraParamters.getSupportedPreviewFpsRange();
            // Takes the last range in the reported list and uses both its minimum and its maximum.
            int[] max_fps = supportedFpsRange.get(supportedFpsRange.size() - 1);
            LogTools.i(TAG, String.format("fps:%d-%d", max_fps[0], max_fps[1]));
            mCameraParamters.setPreviewFpsRange(max_fps[0], max_fps[1]);
            mCameraParamters.setRecordingHint(true);

            Camera.Size closestSize = getClosestSupportedSize(
                    mCameraParamters.getSupportedPreviewSizes(), mWidth, mHeight);
            LogTools.i(TAG, "mWidth:" + mWidth + ";mHeight:" + mHeight + ";closestWidth:"
                    + closestSize.width + ";closestHeight:" + closestSize.height);
            mCameraParamters.setPreviewSize(closestSize.width, closestSize.height);

            mCamera.setParameters(mCameraParamters);
            mCamera.startPreview();

            mIsPreviewing = true;
        }
    }

    /**
     * Picks the size with the smallest sum of width and height differences, and on a tie the
     * earlier one. Example: for 1920x1080, 1280x720 scores 1000 and 1920x1088 scores 8, so
     * 1920x1088 wins. Collections.min throws on an empty list.
     */
    private static Camera.Size getClosestSupportedSize(List<Camera.Size> supportedSizes,
                                                final int requestedWidth, final int requestedHeight) {
        return Collections.min(supportedSizes, new Comparator<Camera.Size>() {

            private int diff(final Camera.Size size) {
                return Math.abs(requestedWidth - size.width)
                        + Math.abs(requestedHeight - size.height);
            }

            @Override
            public int compare(Camera.Size lhs, Camera.Size rhs) {
                // The differences are small pixel counts, so the subtraction cannot overflow.
                return diff(lhs) - diff(rhs);
            }

        });

    }

    /**
     * Example: a back camera mounted at 90 with the display at ROTATION_90 gives (90 - 90 + 360) %
     * 360 = 0. A front camera at 270 with ROTATION_0 gives 270, then (360 - 270) % 360 = 90. An
     * unknown rotation value counts as 0.
     */
    public void setRotation(int rotation) {
        LogTools.v(TAG, "setRotation:");
        int degrees = 0;
        switch (rotation) {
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

        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        boolean wantFront = defaultCameraType == CAMERA_TYPE_FRONT;
        int numberOfCameras = Camera.getNumberOfCameras();
        boolean isFrontFacing;
        if (numberOfCameras > 0) {
            // If no camera matches the wanted facing, cameraInfo keeps the last camera's data and
            // that drives the calculation.
            for (int i = 0; i < numberOfCameras; i++) {
                Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing == (wantFront ? Camera.CameraInfo.CAMERA_FACING_FRONT
                        : Camera.CameraInfo.CAMERA_FACING_BACK)) {
                    break;
                }
            }
            isFrontFacing = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
            if (isFrontFacing) {
                degrees = (cameraInfo.orientation + degrees) % 360;
                degrees = (360 - degrees) % 360; // compensate the mirror
            } else { // back-facing
                degrees = (cameraInfo.orientation - degrees + 360) % 360;
            }
            // Degrees are computed even without an open camera but applied only to an open one; a
            // failure posts a connect error.
            if (mCamera != null) {
                try {
                    mCamera.setDisplayOrientation(degrees);
                } catch (Exception e) {
                    EventBus.getDefault().post(new CameraErrorEvent(CameraErrorEvent.State_Connect_Error));
                }
            }
        }
    }

    /**
     * True when the device reports at least one camera, whatever its facing.
     */
    public static boolean isSupportCamera() {
        int numCameras = Camera.getNumberOfCameras();
        return numCameras > 0;
    }

    public static int getCameraNum() {
        return Camera.getNumberOfCameras();
    }

    public interface CamOpenOverCallback {
        void cameraHasOpened();
    }
}
