/*
 * Encodes in software, with an H264Encoder for video and an AACEncoder for audio, both built on
 * the shared videoFormatter and callback. SREncoder drives the hooks: the open methods create the
 * encoders, the check methods get each codec config and add it as a track, then frames are
 * encoded, flushed and the encoders closed. A failed open() closes whatever was opened. The
 * encoders write through the formatter, and this class reports the encoded sizes and turns encoder
 * errors into boolean results.
 */
package com.velnerix.magicsdk.core.encoder;

import com.velnerix.magicsdk.core.LocalDevice;
import com.velnerix.magicsdk.core.encoder.aac.AACEncoder;
import com.velnerix.magicsdk.core.encoder.h264.H264Encoder;
import com.velnerix.magicsdk.core.format.VideoFormatter;
import com.velnerix.magicsdk.core.util.AppUtil;
import com.velnerix.magicsdk.core.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class SWEncoder extends SREncoder {
    private static final String TAG = SWEncoder.class.getSimpleName();
    final static Log log = Log.getLog(SWEncoder.class.getSimpleName(), 4);
    /**
     * These two codes are compared against the return values of both encoders, so a config failure
     * and a header-write failure get their own log messages.
     */
    private static final int ConfigErrorCode = -16252922;
    private static final int HeaderErrorCode = -16252923;


    protected SWEncoder() {
    }

    private H264Encoder h264Encoder;
    private AACEncoder aacEncoder;

    public SWEncoder(int width, int height, int frameRate, int videoBitRate, int audioBitRate,
                     int iframeInterval, VideoFormatter videoFormatter, String videoProfile) {
        // Ray support, the alternate host and port, and the log listener are all disabled or left
        // empty in this form.
        this(width, height, frameRate, videoBitRate, audioBitRate, iframeInterval, false, null,
                0, videoFormatter, videoProfile, null);
    }

    public SWEncoder(int width, int height, int frameRate, int videoBitRate, int audioBitRate,
                     int iframeInterval, boolean isSupportRay, String alterHost, int alterPort, VideoFormatter videoFormatter, String videoProfile,
                     VideoFormatter.LiveLogWriteListener listener) {
        super(width, height, videoProfile, videoBitRate, audioBitRate, frameRate, iframeInterval, isSupportRay,
                alterHost, alterPort, videoFormatter, listener);

        if (videoFormatter != null) {
            // The profile stored by super is copied into the formatter, so the formatter uses the
            // same profile as the H.264 encoder.
            videoFormatter.setVideoProfile(profile);
        }
    }

    @Override
    public final boolean open(String outputFileName, String thumnailPath, boolean hasNoAudio, boolean isNoTrailer, boolean isLiveEncoder) {
        boolean ret = super.open(outputFileName, thumnailPath, hasNoAudio, isNoTrailer, isLiveEncoder);
        // On failure, any encoder that was already created is released. The audio one is closed
        // only if audio was requested, and both close methods do nothing when their encoder is
        // null.
        if (!ret) {
            closeVideoEncoder();
            if (!hasNoAudio) {
                closeAudioEncoder();
            }
        }

        return ret;
    }

    @Override
    protected final boolean openVideoEncoder(LocalDevice.DeviceConfig deviceConfig) {
        return openVideoEncoderInt(deviceConfig);
    }

    private boolean openVideoEncoderInt(LocalDevice.DeviceConfig deviceConfig) {
        boolean ret;
        log.i("to create H264Encoder-bitrate:%s, profile:%s", videoBitrate, profile);

        h264Encoder = new H264Encoder(videoFormatter, callback, this);
        if (!h264Encoder.open(videoWidth, videoHeight, fps, iframeInterval, videoBitrate, profile)) {
            log.e("failed to open h264Encoder");
            // Setting the field to null on failure makes checkVideoTrack and closeVideoEncoder
            // skip the video encoder.
            h264Encoder = null;
            ret = false;
        } else {
            // The software H.264 path takes planar input, which is pixelFormat 1, the same value
            // AEncoder uses for planar.
            pixelFormat = 1;
            ret = true;
        }
        return ret;
    }

    @Override
    protected final boolean openAudioEncoder(LocalDevice.DeviceConfig deviceConfig) {
        return openAudioEncoderInt(deviceConfig);
    }

    private boolean openAudioEncoderInt(LocalDevice.DeviceConfig deviceConfig) {
        boolean ret;
        log.d("to create AACEncoder");
        aacEncoder = new AACEncoder(videoFormatter, callback, this);
        if (!aacEncoder.open(sampleRate, sampleFormat, channelCount, audioBitrate)) {
            log.e("failed to open aacEncoder");
            aacEncoder = null;
            ret = false;
        } else {
            ret = true;
        }

        return ret;
    }

    @Override
    protected final void closeVideoEncoder() {
        closeVideoEncoderInt();
    }


    private void closeVideoEncoderInt() {
        if (h264Encoder != null) {
            h264Encoder.close();
            h264Encoder = null;
        }
    }

    @Override
    protected final void closeAudioEncoder() {
        closeAudioEncoderInt();
    }

    private void closeAudioEncoderInt() {
        if (aacEncoder != null) {
            aacEncoder.close();
            aacEncoder = null;
        }
    }

    @Override
    protected final boolean videoFrameEncode(AVRawFrame yuvframe) {
        return videoEncodeInt(yuvframe);
    }

    private boolean videoEncodeInt(AVRawFrame yuvFrame) {
        boolean ret = true;

        int outSize = yuvFrame.size;
        // A frame with no bytes is only logged, and the method still returns true.
        if (outSize <= 0) {
            log.e("failed to convert rgba to yuv320sp");
        } else {
            outSize = h264Encoder.encode(yuvFrame.buffer, outSize, yuvFrame.stride, yuvFrame.pts);
            // Negative results are only logged; the return value depends only on hasError() below.
            if (outSize == ConfigErrorCode) {
                log.e("failed in h264Encoder.encode, config error");
            } else if (outSize == HeaderErrorCode) {
                log.e("failed in h264Encoder.encode, write header error");
            } else if (outSize < 0) {
                log.e("failed in h264Encoder.encode, outSize:" + outSize);
            } else {
                // Only a non-negative size is reported as an encoded frame.
                onEncodedReport(outSize, yuvFrame.pts, true, false);
            }

            if (h264Encoder.hasError()) {
                ret = false;
            }
        }

        return ret;
    }

    @Override
    protected final boolean audioFrameEncode(AVRawFrame pcmFrame) {
        return audioEncodeInt(pcmFrame);
    }

    private boolean audioEncodeInt(AVRawFrame pcmFrame) {
        boolean ret = false;

        ((Buffer) pcmFrame.buffer).rewind();
        int outSize = aacEncoder.encode(pcmFrame.buffer, pcmFrame.size, pcmFrame.pts);
        if (outSize == ConfigErrorCode) {
            log.e("failed in aacEncoder.encode, config error");
        } else if (outSize == HeaderErrorCode) {
            log.e("failed in aacEncoder.encode, write header error");
        } else if (outSize < 0) {
            log.e("failed in aacEncoder.encode, outSize:" + outSize);
        }
        // As with video, a negative size alone does not fail the call; only the encoder's error
        // flag does.
        if (!aacEncoder.hasError()) {
            ret = true;
        }

        return ret;
    }


    @Override
    protected final void flushEncoder() {
        flushEncoderInt();
    }

    private void flushEncoderInt() {
        if (h264Encoder != null) {
            // Both encoders flush into the formatter's native context. Audio is skipped when the
            // encoder was opened without audio.
            h264Encoder.flush(videoFormatter.getNativeCtx());
        }
        if (!hasNoAudio) {
            if (aacEncoder != null) {
                aacEncoder.flush(videoFormatter.getNativeCtx());
            }
        }
    }

    @Override
    public final boolean isHardwareEncoder() {
        return false;
    }

    @Override
    protected final boolean checkVideoTrack() {
        return checkVideoTrackInt();
    }

    private boolean checkVideoTrackInt() {
        boolean ret = false;
        if (h264Encoder != null) {
            // The one-element array is an out-flag for success, and the two-byte array receives
            // the SPS and PPS lengths. Because they are signed bytes, each length reads correctly
            // only up to 127.
            boolean bRet[] = new boolean[1];
            byte spspps[] = new byte[2];
            byte VideoConfigArray[] = h264Encoder.encodeConfig(bRet, spspps);
            if (!bRet[0]) {
                log.e("failed to generate config of h264");
            } else {
                int configSize = VideoConfigArray == null ? 0 : VideoConfigArray.length;
                log.i("size:" + VideoConfigArray.length + "," + "config:" + Arrays.toString(VideoConfigArray));
                log.i("size:" + configSize);
                log.i("spsSize=" + spspps[0] + ",ppsSize=" + spspps[1]);
                ByteBuffer sps = null;
                ByteBuffer pps = null;
                // split the config into SPS and PPS when the sizes add up
                if (spspps[0] + spspps[1] == configSize) {
                    byte[] spss = new byte[spspps[0]];
                    byte[] ppss = new byte[spspps[1]];
                    for (int i = 0; i < spspps[0]; i++) {
                        spss[i] = VideoConfigArray[i];
                    }
                    for (int i = 0; i < spspps[1]; i++) {
                        ppss[i] = VideoConfigArray[i + spspps[0]];
                    }
                    log.i("sps:" + Arrays.toString(spss) + ";pps:" + Arrays.toString(ppss));
                    sps = ByteBuffer.wrap(spss);
                    pps = ByteBuffer.wrap(ppss);
                }
                log.i("after:size=" + configSize + ";config:" + Arrays.toString(VideoConfigArray));

                // The complete config is always passed along with any SPS and PPS split, and the
                // track is added only after the config was generated.
                if (!addVideoTrack(ByteBuffer.wrap(VideoConfigArray), configSize, sps, pps)) {
                    log.e("failed to add video track");
                } else {
                    ret = true;
                }
            }
        }

        return ret;
    }

    @Override
    protected final boolean checkAudioTrack() {
        return checkAudioTrackInt();
    }

    private boolean checkAudioTrackInt() {
        boolean ret = false;
        if (aacEncoder != null) {
            boolean bRet[] = new boolean[1];
            // Same out-flag pattern as the video config. The whole AAC config becomes the audio
            // track's extra data.
            byte ConfigArray[] = aacEncoder.encodeConfig(bRet);
            if (!bRet[0]) {
                log.e("failed to generate config of aac");
            } else {
                int configSize = ConfigArray == null ? 0 : ConfigArray.length;
                log.i("add audio track, configSize: %d, config:%s", ConfigArray.length, AppUtil.byteArrayHex(ConfigArray));

                if (!addAudioTrack(ByteBuffer.wrap(ConfigArray), configSize)) {
                    log.e("failed to add audio track, size:%d", configSize);
                } else {
                    ret = true;
                }
            }
        }

        return ret;
    }

    @Override
    public String getName() {
        return "SWEncoder";
    }
}
