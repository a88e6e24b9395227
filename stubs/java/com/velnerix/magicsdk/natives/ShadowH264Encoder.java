/*
 * Stand-in for the native x264 encoder behind H264Encoder (can't run here), as a Robolectric shadow
 * of its native methods (registered in src/test/resources/robolectric.properties): frames go
 * through H264Codec and each packet is handed back to encodeVideoCallback, the way the native
 * encoder does. gopSize is taken in seconds.
 */
package com.velnerix.magicsdk.natives;

import com.velnerix.magicsdk.core.encoder.h264.H264Encoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.nio.ByteBuffer;

@Implements(H264Encoder.class)
public class ShadowH264Encoder {
    @RealObject
    private H264Encoder realEncoder;

    private H264Codec codec;

    @Implementation
    protected long nativeOpen(int width, int height, int fps, int gopSize, int bitRate, String profile, int threadCount) {
        if (width <= 0 || height <= 0 || fps <= 0) {
            return 0;
        }
        codec = new H264Codec(width, height, fps, gopSize);
        return 1;
    }

    @Implementation
    protected int nativeEncode(long ctx, byte[] srcData, int srcOffset, int srcSize, int[] stride, long pts) {
        byte[] packet = codec.encode(srcData, srcOffset, srcSize);
        realEncoder.encodeVideoCallback(packet, packet.length, pts, pts, codec.isKeyFrame() ? 1 : 0);
        return packet.length;
    }

    @Implementation
    protected int nativeEncodeDirect(long ctx, ByteBuffer srcData, int srcOffset, int srcSize, int[] stride, long pts) {
        byte[] src = new byte[srcSize];
        ByteBuffer dup = srcData.duplicate();
        dup.position(srcOffset);
        dup.get(src);
        return nativeEncode(ctx, src, 0, srcSize, stride, pts);
    }

    /** Returns SPS then PPS; size gets their lengths. */
    @Implementation
    protected byte[] nativeEncodeConfig(long ctx, boolean[] state, byte[] size) {
        byte[] sps = codec.sps();
        byte[] pps = codec.pps();
        byte[] config = new byte[sps.length + pps.length];
        System.arraycopy(sps, 0, config, 0, sps.length);
        System.arraycopy(pps, 0, config, sps.length, pps.length);
        size[0] = (byte) sps.length;
        size[1] = (byte) pps.length;
        state[0] = true;
        return config;
    }

    /** Frames are never held back (no B-frames), so nothing is left to flush. */
    @Implementation
    protected int nativeFlush(long ctx, long nativeMP4Ctx) {
        return 0;
    }

    @Implementation
    protected void nativeClose(long ctx) {
        codec = null;
    }
}
