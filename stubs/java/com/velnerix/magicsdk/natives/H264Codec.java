/*
 * Stand-in for the H.264 encoders (x264, MediaCodec, the native hardware encoder; can't run here):
 * each raw frame becomes one length-prefixed NAL unit holding the frame's CRC32 and number; every
 * keyInterval-th frame is an IDR. The SPS names the profile and the size.
 */
package com.velnerix.magicsdk.natives;

import java.nio.ByteBuffer;
import java.util.zip.CRC32;

public final class H264Codec {
    private final int keyInterval;
    private final byte[] sps;
    private final byte[] pps = {0x68, (byte) 0xce, 0x38, (byte) 0x80};
    private int frameCount;
    private boolean lastKey;

    public H264Codec(int width, int height, int fps, int iframeIntervalSeconds) {
        keyInterval = Math.max(1, fps * iframeIntervalSeconds);
        sps = new byte[]{0x67, 66, 0, 31, (byte) (width >> 8), (byte) width, (byte) (height >> 8), (byte) height};
    }

    public byte[] sps() {
        return sps.clone();
    }

    public byte[] pps() {
        return pps.clone();
    }

    public byte[] encode(byte[] data, int offset, int size) {
        lastKey = frameCount % keyInterval == 0;
        CRC32 crc = new CRC32();
        crc.update(data, offset, size);
        return ByteBuffer.allocate(13).putInt(9).put((byte) (lastKey ? 0x65 : 0x41))
                .putInt((int) crc.getValue()).putInt(frameCount++).array();
    }

    public boolean isKeyFrame() {
        return lastKey;
    }
}
