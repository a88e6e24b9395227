/*
 * Wraps a native H.264 encoder context held as a long handle: open creates it, encode passes raw
 * frames in, flush drains it, and close frees it. Calls made without an open context log an error
 * and return -1, or for encodeConfig return null with state[0] set to false. Encoded output comes
 * back through encodeVideoCallback, which hands each frame to the VideoFormatter and records a
 * formatter failure in hasError. prepare should run before open so the core count is passed as the
 * native thread count; otherwise 0 is passed.
 */
package com.velnerix.magicsdk.core.encoder.h264;

import com.velnerix.magicsdk.core.encoder.SREncoder;
import com.velnerix.magicsdk.core.format.VideoFormatter;
import com.velnerix.magicsdk.core.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.nio.ByteBuffer;
import java.util.regex.Pattern;

public class H264Encoder {
    static final Log log = Log.getLog("H264Encoder", 4);

    private VideoFormatter mVideoFormatter;

    private SREncoder.SREncoderCallback callback;
    private SREncoder encoder;
    
    /**
     * Zero means not open; close resets it to zero, so close can be called more than once.
     */
    private long nativeCtx = 0;

    /**
     * Last pts and dts received by encodeVideoCallback.
     */
    private long prevOutputPTSUs = 0;
    private long prevOutputDTSUs = 0;

    /**
     * Set only when the formatter returns STATUS_FAILED and never cleared after construction.
     */
    boolean hasError;

    public H264Encoder(VideoFormatter videoFormatter, SREncoder.SREncoderCallback callback, SREncoder encoder) {
        mVideoFormatter = videoFormatter;
        this.callback = callback;
        this.encoder = encoder;
        hasError = false;
    }

    /**
     * Static, so the count is shared by every instance and worked out only once by prepare.
     */
    private static int CPUCores = 0;

    public static void prepare() {
        if (CPUCores == 0) {
            CPUCores = getNumCores();
        }
    }

    /**
     * @return true if the VideoFormatter failed to write a video frame
     */
    public boolean hasError() {
        return hasError;
    }

    /**
     * Counts entries under /sys/devices/system/cpu whose whole name is "cpu" followed by one
     * digit; for example "cpu3" counts and "cpufreq" does not. Any exception, including the
     * NullPointerException when listFiles returns null, gives 1.
     */
    private static int getNumCores() {
        int cores;
        try {
            File file = new File("/sys/devices/system/cpu/");
            class CpuFilter implements FileFilter {
                @Override
                public boolean accept(File pathname) {
                    if (Pattern.matches("cpu[0-9]", pathname.getName())) {
                        return true;
                    }
                    return false;
                }
            }
            File[] files = file.listFiles(new CpuFilter());
            log.d("CPU Count: " + files.length);
            cores = files.length;
        } catch (Exception e) {
            log.d("CPU Count: Failed.");
            e.printStackTrace();
            cores = 1;
        }
        return cores;
    }

    /**
     * Returns false when the native side returns a zero handle.
     */
    public boolean open(int width, int height, int fps, int gopSize, int bitRate, String profile) {
        nativeCtx = nativeOpen(width, height, fps, gopSize, bitRate, profile, CPUCores);

        if (nativeCtx == 0) {
            log.e("failed in nativeOpen");
            return false;
        }

        return true;
    }

    public void close() {
        if (nativeCtx != 0) {
            log.i("nativeClose");
            nativeClose(nativeCtx);
            nativeCtx = 0;
        }
    }

    /**
     * Returns the native result unchanged. For a heap buffer with arrayOffset 16 and position 4,
     * native code reads from array index 20.
     */
    public int encode(ByteBuffer srcBuffer, int srcSize, int[] stride, long pts) {
        if (nativeCtx == 0) {
            log.e("H264Encoder is not opened");
            return -1;
        }

        int ret;
        // A direct buffer has no accessible array, so it goes to native code as is. For a heap
        // buffer the start offset is the array offset plus the buffer's position.
        if (srcBuffer.isDirect()) {
            ret = nativeEncodeDirect(nativeCtx, srcBuffer,
                    srcBuffer.position(), srcSize, stride, pts);
        } else {
            ret = nativeEncode(nativeCtx, srcBuffer.array(),
                    srcBuffer.arrayOffset() + srcBuffer.position(), srcSize, stride, pts);
        }
        return ret;
    }

    /**
     * Returns the formatter's status. Only STATUS_FAILED sets hasError; STATUS_ERR and a user stop
     * are just logged. The formatter takes dts before pts, and any positive keyFrame counts as a
     * key frame.
     */
    public int encodeVideoCallback(byte[] bytes, int size, long pts, long dts, int keyFrame) {
        prevOutputPTSUs = pts;
        prevOutputDTSUs = dts;

        int ret = mVideoFormatter.writeVideoFrame(ByteBuffer.wrap(bytes), 0, size,
                dts, pts, keyFrame > 0);

        if (ret == VideoFormatter.STATUS_ERR) {
            log.e("err in VideoFormatter.writeVideoFrame");
        } else if (ret == VideoFormatter.STATUS_FAILED) {
            log.e("failed in VideoFormatter.writeVideoFrame");
            hasError = true;
        } else if (ret == VideoFormatter.STATUS_USERSTOP) {
            log.w("VideoFormatter.writeVideoFrame, user stop");
        }
        return ret;
    }

    /**
     * Calls nativeFlush repeatedly while it returns a positive size, then returns the final
     * non-positive value.
     */
    public int flush(long nativeMP4Ctx) {
        if (nativeCtx == 0) {
            log.e("H264Encoder is not opened");
            return -1;
        }

        int retsize = 0;
        do {
            retsize = nativeFlush(nativeCtx, nativeMP4Ctx);
        } while (retsize > 0);
        return retsize;
    }

    /**
     * state and size are out-arrays for native code to fill. state needs at least one element,
     * because state[0] is written when the encoder is not open.
     */
    public byte[] encodeConfig(boolean[] state, byte[] size) {
        if (nativeCtx == 0) {
            log.e("H264Encoder is not opened");
            state[0] = false;
            return null;
        }

        return nativeEncodeConfig(nativeCtx, state, size);
    }

    private native long nativeOpen(int width, int height, int fps,
                                   int gopSize, int bitRate, String profile, int threadCount);

    private native int nativeEncode(long nativeCtx, byte[] srcData,
                                   int srcOffset, int srcSize, int[] stride, long pts);

    private native int nativeEncodeDirect(long nativeCtx, ByteBuffer srcData,
                                          int srcOffset, int srcSize, int[] stride, long pts);

    private native byte[] nativeEncodeConfig(long nativeCtx, boolean[] state, byte[] size);

    private native int nativeFlush(long nativeCtx, long nativeMP4Ctx);

    private native void nativeClose(long nativeCtx);
}
