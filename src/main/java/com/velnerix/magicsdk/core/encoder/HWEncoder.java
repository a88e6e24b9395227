/*
 * Video frames go to the H264Codec, and each packet it returns is written through the formatter
 * with its key flag. Audio PCM goes to an AACEncoder, which writes its own packets. During
 * SREncoder.open, openVideoEncoder runs first, so checkVideoTrack can read SPS and PPS from the
 * codec it created. Setting pixelFormat to 3 makes the base class lay RGBA pictures out as NV12
 * before they reach videoFrameEncode. One failed video write sets hasError, and the flag is never
 * cleared.
 */
package com.velnerix.magicsdk.core.encoder;

import com.velnerix.magicsdk.core.LocalDevice;
import com.velnerix.magicsdk.core.encoder.aac.AACEncoder;
import com.velnerix.magicsdk.core.format.VideoFormatter;
import com.velnerix.magicsdk.core.util.Log;
import com.velnerix.magicsdk.natives.H264Codec;

import java.nio.ByteBuffer;

/**
 * Encodes video with the device's hardware H.264 encoder (the H264Codec stand-in here), fed NV12,
 * and audio with AACEncoder; every packet is written straight through the VideoFormatter.
 */
public class HWEncoder extends SREncoder {
    private static final Log log = Log.getLog("HWEncoder", 4);

    private H264Codec videoCodec;
    private AACEncoder aacEncoder;
    private boolean hasError;

    public HWEncoder(int width, int height, int fps, int videoBitRate, int audioBitRate,
                     int iframeInterval, VideoFormatter videoFormatter) {
        super(width, height, "baseline", videoBitRate, audioBitRate, fps, iframeInterval, videoFormatter);
    }

    @Override
    protected boolean openVideoEncoder(LocalDevice.DeviceConfig deviceConfig) {
        // Rejects sizes and rates that are not positive before any codec exists; false makes
        // SREncoder.open close both encoders and destroy the output.
        if (videoWidth <= 0 || videoHeight <= 0 || fps <= 0) {
            log.e("bad video format %dx%d@%d", videoWidth, videoHeight, fps);
            return false;
        }
        videoCodec = new H264Codec(videoWidth, videoHeight, fps, iframeInterval);
        pixelFormat = 3;
        return true;
    }

    @Override
    protected boolean checkVideoTrack() {
        byte[] sps = videoCodec.sps();
        byte[] pps = videoCodec.pps();
        // The config is SPS followed directly by PPS; a 10-byte SPS and a 4-byte PPS give 14
        // bytes. rewind is needed because put leaves the position at the end.
        ByteBuffer config = ByteBuffer.allocate(sps.length + pps.length).put(sps).put(pps);
        config.rewind();
        return addVideoTrack(config, config.capacity(), ByteBuffer.wrap(sps), ByteBuffer.wrap(pps));
    }

    @Override
    protected boolean openAudioEncoder(LocalDevice.DeviceConfig deviceConfig) {
        aacEncoder = new AACEncoder(videoFormatter, callback, this);
        if (!aacEncoder.open(sampleRate, sampleFormat, channelCount, audioBitrate)) {
            aacEncoder = null;
            return false;
        }
        return true;
    }

    @Override
    protected boolean checkAudioTrack() {
        // The one-element array is an out parameter; when state[0] is false, && stops before
        // config.length is read on a null config.
        boolean[] state = new boolean[1];
        byte[] config = aacEncoder == null ? null : aacEncoder.encodeConfig(state);
        return state[0] && addAudioTrack(ByteBuffer.wrap(config), config.length);
    }

    @Override
    protected void closeVideoEncoder() {
        videoCodec = null;
    }

    @Override
    protected void closeAudioEncoder() {
        if (aacEncoder != null) {
            aacEncoder.close();
            aacEncoder = null;
        }
    }

    @Override
    protected boolean videoFrameEncode(AVRawFrame yuvframe) {
        // The offset adds arrayOffset and position, so a positioned heap buffer is read from its
        // frame start.
        byte[] packet = videoCodec.encode(yuvframe.buffer.array(), yuvframe.buffer.arrayOffset() + yuvframe.buffer.position(), yuvframe.size);
        boolean key = videoCodec.isKeyFrame();
        // The same pts is passed as dts and pts, so decode order is taken to equal presentation
        // order.
        if (videoFormatter.writeVideoFrame(ByteBuffer.wrap(packet), 0, packet.length, yuvframe.pts, yuvframe.pts, key)
                == VideoFormatter.STATUS_FAILED) {
            // Since hasError stays set, every later video frame also returns false.
            hasError = true;
        } else {
            onEncodedReport(packet.length, yuvframe.pts, true, key);
        }
        return !hasError;
    }

    @Override
    protected boolean audioFrameEncode(AVRawFrame pcmFrame) {
        // The AAC encoder writes its own packets; success is read from its error flag, and the
        // returned byte count is ignored.
        aacEncoder.encode(pcmFrame.buffer, pcmFrame.size, pcmFrame.pts);
        return !aacEncoder.hasError();
    }

    /** The encoder holds no frames back. */
    @Override
    protected void flushEncoder() {
    }

    @Override
    public boolean isHardwareEncoder() {
        return true;
    }

    @Override
    public String getName() {
        return "HWEncoder";
    }
}
