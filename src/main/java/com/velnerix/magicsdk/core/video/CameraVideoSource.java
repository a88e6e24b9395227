package com.velnerix.magicsdk.core.video;

import com.velnerix.magicsdk.core.Size;
import com.velnerix.magicsdk.core.util.Log;
import com.velnerix.magicsdk.natives.FrameFeed;

import java.nio.ByteBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * The front or back camera as a video source. The camera's pictures (from the FrameFeed stand-in
 * here) are turned by the preview rotation and handed on at the requested size; the preview is
 * drawn on the view's GL thread.
 */
public class CameraVideoSource extends GLSurfaceVideoSource {
    private static final Log log = Log.getLog("CameraVideoSource");

    private int previewRotation;
    private int cameraFacing;
    private Size size;
    private int previewWidth;
    private int previewHeight;
    private boolean cameraStopped = true;
    private byte[] rotated;
    private final FrameFeed camera = new FrameFeed("Camera", new FrameFeed.Sink() {
        @Override
        public void onFrame(ByteBuffer rgba, int width, int height) {
            if (previewRotation % 180 != 0) {
                deliverFrame(rotate(rgba, width, height), height, width);
            } else {
                deliverFrame(previewRotation == 0 ? rgba : rotate(rgba, width, height), width, height);
            }
        }
    });

    private CameraVideoSource(int previewRotation, int cameraFacing) {
        this.previewRotation = previewRotation;
        this.cameraFacing = cameraFacing;
    }

    public static CameraVideoSource createInstance(int previewRotation, int cameraFacing) {
        return new CameraVideoSource(previewRotation, cameraFacing);
    }

    /** Needs the preview's GL context (see setSharedEGLContext); the camera opens in startCamera. */
    @Override
    public boolean start(Size size) {
        if (!hasSharedGLES2Context()) {
            log.e("no shared OpenGL ES 2 context");
            return false;
        }
        this.size = new Size(size);
        setRunning(true);
        return true;
    }

    @Override
    public void stop() {
        stopCamera();
        setRunning(false);
    }

    /** Opens the camera; the view size is where the preview is drawn. */
    public void startCamera(int viewWidth, int viewHeight) {
        if (!isRunning()) {
            return;
        }
        previewWidth = viewWidth;
        previewHeight = viewHeight;
        log.i("camera %d on, rotation %d", cameraFacing, previewRotation);
        // The sensor's picture is the requested size before rotation.
        if (previewRotation % 180 != 0) {
            camera.start(size.height, size.width);
        } else {
            camera.start(size.width, size.height);
        }
        cameraStopped = false;
    }

    public void stopCamera() {
        camera.stop();
        cameraStopped = true;
    }

    public boolean isCameraStoped() {
        return cameraStopped;
    }

    public void switchCamera() {
        switchCamera(1 - cameraFacing);
    }

    public void switchCamera(int cameraFacing) {
        this.cameraFacing = cameraFacing;
        restartCamera();
    }

    public void setPreviewRotation(int previewRotation) {
        this.previewRotation = previewRotation;
        restartCamera();
    }

    public void requestChangeSize(Size size) {
        this.size = new Size(size);
        restartCamera();
    }

    public void onPreviewSurfaceChanged(int width, int height) {
        previewWidth = width;
        previewHeight = height;
    }

    /** The stand-in camera's pictures are one colour each, so clearing to it draws the picture. */
    @Override
    protected void onDrawFrame(GL10 gl) {
        int color = camera.lastColor();
        gl.glViewport(0, 0, previewWidth, previewHeight);
        gl.glClearColor(((color >> 16) & 0xff) / 255f, ((color >> 8) & 0xff) / 255f, (color & 0xff) / 255f, 1f);
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
    }

    private void restartCamera() {
        if (!cameraStopped) {
            startCamera(previewWidth, previewHeight);
        }
    }

    /** Turns a width x height RGBA picture clockwise by previewRotation (90, 180 or 270). */
    private ByteBuffer rotate(ByteBuffer rgba, int width, int height) {
        if (rotated == null || rotated.length != width * height * 4) {
            rotated = new byte[width * height * 4];
        }
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int to;
                if (previewRotation == 90) {
                    to = x * height + (height - 1 - y);
                } else if (previewRotation == 180) {
                    to = (height - 1 - y) * width + (width - 1 - x);
                } else {
                    to = (width - 1 - x) * height + y;
                }
                for (int c = 0; c < 4; c++) {
                    rotated[to * 4 + c] = rgba.get((y * width + x) * 4 + c);
                }
            }
        }
        return ByteBuffer.wrap(rotated);
    }
}
