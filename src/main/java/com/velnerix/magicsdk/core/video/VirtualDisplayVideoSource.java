package com.velnerix.magicsdk.core.video;

import android.media.projection.MediaProjection;

import com.velnerix.magicsdk.core.Size;
import com.velnerix.magicsdk.core.util.Log;
import com.velnerix.magicsdk.natives.FrameFeed;

import java.nio.ByteBuffer;

/**
 * Captures the screen through a MediaProjection's virtual display; the display's frames come from
 * the FrameFeed stand-in here. It can be stopped and started again at another size.
 */
public class VirtualDisplayVideoSource extends VideoSource {
    private static final Log log = Log.getLog("VirtualDisplayVideoSource");

    private final int densityDpi;
    private final FrameFeed display = new FrameFeed("VirtualDisplay", new FrameFeed.Sink() {
        @Override
        public void onFrame(ByteBuffer rgba, int width, int height) {
            deliverFrame(rgba, width, height);
        }
    });

    private VirtualDisplayVideoSource(int densityDpi) {
        this.densityDpi = densityDpi;
    }

    /** Returns null without a projection (the user refused the capture). */
    public static VirtualDisplayVideoSource createInstance(MediaProjection projection, int densityDpi) {
        if (projection == null) {
            log.e("no media projection");
            return null;
        }
        return new VirtualDisplayVideoSource(densityDpi);
    }

    @Override
    public boolean start(Size size) {
        log.i("start %dx%d at %d dpi", size.width, size.height, densityDpi);
        display.start(size.width, size.height);
        setRunning(true);
        return true;
    }

    @Override
    public void stop() {
        display.stop();
        setRunning(false);
    }
}
