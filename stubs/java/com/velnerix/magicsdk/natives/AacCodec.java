/*
 * Stand-in for the AAC-LC encoder (native or MediaCodec; can't run here): PCM is cut into frames of
 * 1024 samples per channel; each becomes one packet holding the frame's CRC32 and number. The
 * AudioSpecificConfig is the real one for the rate and channel count.
 */
package com.velnerix.magicsdk.natives;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

public final class AacCodec {
    public static final int FRAME_SAMPLES = 1024;
    private static final int[] RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

    private final byte[] config;
    private final byte[] pending;
    private int pendingSize;
    private int frameCount;

    /** Throws IllegalArgumentException for a rate AAC has no index for. */
    public AacCodec(int sampleRate, int channels, int bytesPerSample) {
        int index = 0;
        while (index < RATES.length && RATES[index] != sampleRate) {
            index++;
        }
        if (index == RATES.length || channels < 1 || channels > 7) {
            throw new IllegalArgumentException("unsupported " + sampleRate + " Hz x " + channels);
        }
        config = new byte[]{(byte) ((2 << 3) | (index >> 1)), (byte) (((index & 1) << 7) | (channels << 3))};
        pending = new byte[FRAME_SAMPLES * channels * bytesPerSample];
    }

    public byte[] config() {
        return config.clone();
    }

    /** Returns the packets of the frames this PCM completes; a partial frame waits for more. */
    public List<byte[]> encode(byte[] pcm, int offset, int size) {
        List<byte[]> packets = new ArrayList<>();
        while (size > 0) {
            int n = Math.min(size, pending.length - pendingSize);
            System.arraycopy(pcm, offset, pending, pendingSize, n);
            pendingSize += n;
            offset += n;
            size -= n;
            if (pendingSize == pending.length) {
                CRC32 crc = new CRC32();
                crc.update(pending, 0, pendingSize);
                packets.add(ByteBuffer.allocate(8).putInt((int) crc.getValue()).putInt(frameCount++).array());
                pendingSize = 0;
            }
        }
        return packets;
    }
}
