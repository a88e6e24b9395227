package com.velnerix.magicsdk.core.video;

import com.velnerix.magicsdk.core.Size;

import java.nio.ByteBuffer;

/**
 * A source of RGBA video frames, handed to its VideoSourceListener on the source's own thread.
 */
public abstract class VideoSource {
    private volatile VideoSourceListener listener;
    private volatile boolean running;

    public void setVideoSourceListener(VideoSourceListener listener) {
        this.listener = listener;
    }

    public boolean isRunning() {
        return running;
    }

    protected void setRunning(boolean running) {
        this.running = running;
    }

    /** Starts producing frames of the given size; false when the source can't start. */
    public abstract boolean start(Size size);

    public abstract void stop();

    /** Stops the source and forgets its listener; a destroyed source is not started again. */
    public void destroy() {
        stop();
        listener = null;
    }

    /** Returns whether the listener used the frame. */
    protected boolean deliverFrame(ByteBuffer rgba, int width, int height) {
        VideoSourceListener l = listener;
        return l != null && l.onVideoFrame(this, rgba, width, height, null, 0, 0);
    }
}
