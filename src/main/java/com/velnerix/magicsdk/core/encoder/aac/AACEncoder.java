package com.velnerix.magicsdk.core.encoder.aac;

import com.velnerix.magicsdk.core.encoder.SREncoder;
import com.velnerix.magicsdk.core.format.VideoFormatter;
import com.velnerix.magicsdk.core.util.Log;
import com.velnerix.magicsdk.natives.AacCodec;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Encodes PCM to AAC-LC and writes each packet through the VideoFormatter, stamped with the
 * block's pts plus the packet's place in it. The codec itself is the AacCodec stand-in.
 */
public class AACEncoder {
    private static final Log log = Log.getLog("AACEncoder", 4);

    private final VideoFormatter mVideoFormatter;
    private AacCodec codec;
    private int sampleRate;
    private boolean hasError;

    public AACEncoder(VideoFormatter videoFormatter, SREncoder.SREncoderCallback callback, SREncoder encoder) {
        mVideoFormatter = videoFormatter;
    }

    /** sampleFormat 1 is signed 16-bit, the only one taken; bitRate is in kbit/s. */
    public boolean open(int sampleRate, int sampleFormat, int channelCount, int bitRate) {
        if (sampleFormat != 1) {
            log.e("unsupported sample format %d", sampleFormat);
            return false;
        }
        try {
            codec = new AacCodec(sampleRate, channelCount, 2);
        } catch (IllegalArgumentException e) {
            log.e("failed to open: %s", e.getMessage());
            return false;
        }
        this.sampleRate = sampleRate;
        return true;
    }

    public void close() {
        codec = null;
    }

    /** True once the formatter has failed to write a packet; it stays set. */
    public boolean hasError() {
        return hasError;
    }

    /** Returns the bytes written, or -1 when not open. */
    public int encode(ByteBuffer pcm, int size, long pts) {
        if (codec == null) {
            log.e("AACEncoder is not opened");
            return -1;
        }
        byte[] data = new byte[size];
        pcm.duplicate().get(data);
        List<byte[]> packets = codec.encode(data, 0, size);
        int written = 0;
        for (int i = 0; i < packets.size(); i++) {
            byte[] packet = packets.get(i);
            long packetPts = pts + i * AacCodec.FRAME_SAMPLES * 1000000L / sampleRate;
            if (mVideoFormatter.writeAudioFrame(ByteBuffer.wrap(packet), 0, packet.length, packetPts)
                    == VideoFormatter.STATUS_FAILED) {
                hasError = true;
            }
            written += packet.length;
        }
        return written;
    }

    /** PCM short of a whole frame is dropped; the codec holds nothing else back. */
    public int flush(long nativeMP4Ctx) {
        return codec == null ? -1 : 0;
    }

    /** The AudioSpecificConfig; state[0] tells whether there is one. */
    public byte[] encodeConfig(boolean[] state) {
        state[0] = codec != null;
        return codec == null ? null : codec.config();
    }
}
