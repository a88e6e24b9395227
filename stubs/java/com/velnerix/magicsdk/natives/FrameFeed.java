/*
 * Stand-in for the screen capture (MediaProjection's virtual display) and the camera (can't run
 * here): a thread hands RGBA frames of the asked-for size to a sink, 30 a second. Each frame is one
 * colour, a little different from the one before.
 */
package com.velnerix.magicsdk.natives;

import java.nio.ByteBuffer;

public final class FrameFeed {
    public interface Sink {
        void onFrame(ByteBuffer rgba, int width, int height);
    }

    private static final int FPS = 30;

    private final String name;
    private final Sink sink;
    private Thread thread;
    private volatile int lastColor;

    public FrameFeed(String name, Sink sink) {
        this.name = name;
        this.sink = sink;
    }

    public synchronized void start(final int width, final int height) {
        stop();
        thread = new Thread(name) {
            @Override
            public void run() {
                byte[] rgba = new byte[width * height * 4];
                long start = System.currentTimeMillis();
                for (int n = 0; !isInterrupted(); n++) {
                    long wait = start + n * 1000L / FPS - System.currentTimeMillis();
                    if (wait > 0) {
                        try {
                            Thread.sleep(wait);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    int v = n % 256;
                    lastColor = 0xff000000 | (v << 16) | (128 << 8) | (255 - v);
                    rgba[0] = (byte) v;
                    rgba[1] = (byte) 128;
                    rgba[2] = (byte) (255 - v);
                    rgba[3] = (byte) 255;
                    for (int filled = 4; filled < rgba.length; filled *= 2) {
                        System.arraycopy(rgba, 0, rgba, filled, Math.min(filled, rgba.length - filled));
                    }
                    sink.onFrame(ByteBuffer.wrap(rgba), width, height);
                }
            }
        };
        thread.start();
    }

    public synchronized void stop() {
        Thread t = thread;
        thread = null;
        if (t != null) {
            t.interrupt();
            if (t != Thread.currentThread()) {
                try {
                    t.join(2000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /** The colour (ARGB) of the last frame handed out. */
    public int lastColor() {
        return lastColor;
    }
}
