package com.velnerix.magicsdk.core.video;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

/**
 * A video source whose pictures are also drawn on a GLSurfaceView. It needs that view's EGL
 * context (OpenGL ES 2) to share its textures with, and draws only on GL threads marked as
 * preview threads.
 */
public abstract class GLSurfaceVideoSource extends VideoSource {
    private static final Set<Thread> sPreviewThreads = Collections.synchronizedSet(new HashSet<Thread>());

    private int eglContextClientVersion;
    private EGLContext sharedEGLContext;

    /** Marks the calling GL thread as a preview thread: what it draws is shown, never captured. */
    public static void addCurrentToExcludeThread() {
        sPreviewThreads.add(Thread.currentThread());
    }

    public void setEGLContextClientVersion(int version) {
        eglContextClientVersion = version;
    }

    public void setSharedEGLContext(EGLContext context) {
        sharedEGLContext = context;
    }

    /** Whether the view's GL context is set and is OpenGL ES 2. */
    protected boolean hasSharedGLES2Context() {
        return eglContextClientVersion == 2 && sharedEGLContext != null;
    }

    /** Draws the current picture, on a preview thread only. */
    public void drawFrame(GL10 gl) {
        if (sPreviewThreads.contains(Thread.currentThread())) {
            onDrawFrame(gl);
        }
    }

    protected abstract void onDrawFrame(GL10 gl);
}
