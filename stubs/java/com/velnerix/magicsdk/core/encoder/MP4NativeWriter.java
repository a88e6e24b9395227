/*
 * Stand-in for the native MP4 writer and its hardware encoders (a JNI library; can't run here): it
 * writes the tracks to the output file through FlvMuxer (an FLV stream, not MP4); raw frames given
 * to AppendVideoFrame/AppendAudioFrame are encoded by H264Codec and AacCodec. The handle is nonzero
 * from init to destroy. recordClip copies what was written so far.
 */
package com.velnerix.magicsdk.core.encoder;

import com.velnerix.magicsdk.core.format.advance_mp4.RecCode;
import com.velnerix.magicsdk.natives.AacCodec;
import com.velnerix.magicsdk.natives.FlvMuxer;
import com.velnerix.magicsdk.natives.H264Codec;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.List;

public class MP4NativeWriter {
    private static long sNextHandle = 1;

    private long handle;
    private String outputFilePath;
    private int videoWidth;
    private int videoHeight;
    private int videoFrameRate;
    private int videoIFramesInterval = 1;
    private int audioSampleRate = 44100;
    private int audioChannelCount = 1;
    private H264Codec videoEncoder;
    private AacCodec audioEncoder;
    private boolean encodeVideo;
    private boolean encodeAudio;
    private byte[] videoConfig;
    private byte[] audioConfig;
    private FlvMuxer flv;
    private OutputStream out;
    private long firstPtsUs = -1;
    private long lastPtsUs = -1;
    private int minimalClipSeconds;

    /** The stand-in encoders take any size and both YUV layouts: there is nothing to look up. */
    public static void FetchVideoEncoderCapabilities() {
    }

    /** type and hardwareEncoders only choose among native implementations; this one serves all. */
    public MP4NativeWriter(int type, boolean hardwareEncoders) {
    }

    public synchronized int init() {
        handle = sNextHandle++;
        return 0;
    }

    public long getNativeHandler() {
        return handle;
    }

    public void setOutputFilePath(String path) {
        outputFilePath = path;
    }

    public void createVideoEncoder() {
        encodeVideo = true;
    }

    public void createAudioEncoder() {
        encodeAudio = true;
    }

    public void setVideoWidth(int width) {
        videoWidth = width;
    }

    public void setVideoHeight(int height) {
        videoHeight = height;
    }

    public void setVideoFrameRate(int fps) {
        videoFrameRate = fps;
    }

    public void setVideoBitRate(int bitRate) {
    }

    public void setVideoIFramesInterval(int seconds) {
        videoIFramesInterval = seconds;
    }

    public void setVideoColorFormatYUV420Planar() {
    }

    public void setVideoColorFormatYUV420SemiPlanar() {
    }

    public void setAudioSampleRate(int sampleRate) {
        audioSampleRate = sampleRate;
    }

    public void setAudioChannelCount(int channels) {
        audioChannelCount = channels;
    }

    public void setAudioBitRate(int bitRate) {
    }

    public void setAudioMaxInputSize(int size) {
    }

    /** The encoder gets audioChannelCount channels and keeps the PCM layout it is given. */
    public void setAudioChannelMaskMono() {
    }

    public void AddVideoTrack(ByteBuffer config, int size) {
        videoConfig = copy(config, 0, size);
    }

    public void AddAudioTrack(ByteBuffer config, int size) {
        audioConfig = copy(config, 0, size);
    }

    /** Opens the output file; -1 when there is no path or the file can't be created. */
    public synchronized int start() {
        if (handle == 0 || outputFilePath == null) {
            return -1;
        }
        try {
            if (encodeVideo) {
                videoEncoder = new H264Codec(videoWidth, videoHeight, videoFrameRate, videoIFramesInterval);
                byte[] sps = videoEncoder.sps();
                byte[] pps = videoEncoder.pps();
                videoConfig = new byte[sps.length + pps.length];
                System.arraycopy(sps, 0, videoConfig, 0, sps.length);
                System.arraycopy(pps, 0, videoConfig, sps.length, pps.length);
            }
            if (encodeAudio) {
                audioEncoder = new AacCodec(audioSampleRate, audioChannelCount, 2);
                audioConfig = audioEncoder.config();
            }
            out = new BufferedOutputStream(new FileOutputStream(outputFilePath));
            flv = new FlvMuxer(out, audioConfig != null);
            if (videoConfig != null) {
                flv.writeVideoConfig(videoConfig);
            }
            if (audioConfig != null) {
                flv.writeAudioConfig(audioConfig);
            }
            return 0;
        } catch (IOException | IllegalArgumentException e) {
            flv = null;
            return -1;
        }
    }

    public synchronized void AppendVideoFrame(ByteBuffer frame, int offset, int size, long ptsUs) {
        if (videoEncoder != null && flv != null) {
            byte[] packet = videoEncoder.encode(copy(frame, offset, size), 0, size);
            AppendEncodedVideoFrame(ByteBuffer.wrap(packet), 0, packet.length, ptsUs, ptsUs, videoEncoder.isKeyFrame());
        }
    }

    public synchronized void AppendAudioFrame(ByteBuffer pcm, int offset, int size, long ptsUs) {
        if (audioEncoder != null && flv != null) {
            List<byte[]> packets = audioEncoder.encode(copy(pcm, offset, size), 0, size);
            for (int i = 0; i < packets.size(); i++) {
                byte[] packet = packets.get(i);
                AppendEncodedAudioFrame(ByteBuffer.wrap(packet), 0, packet.length,
                        ptsUs + i * AacCodec.FRAME_SAMPLES * 1000000L / audioSampleRate);
            }
        }
    }

    public synchronized void AppendEncodedVideoFrame(ByteBuffer data, int offset, int size, long ptsUs, long dtsUs, boolean isKeyFrame) {
        try {
            if (flv != null) {
                flv.writeVideo(copy(data, offset, size), 0, size, dtsUs, ptsUs, isKeyFrame);
                written(ptsUs);
            }
        } catch (IOException e) {
            System.err.println("MP4 stand-in: " + e);
        }
    }

    public synchronized void AppendEncodedAudioFrame(ByteBuffer data, int offset, int size, long ptsUs) {
        try {
            if (flv != null) {
                flv.writeAudio(copy(data, offset, size), 0, size, ptsUs);
                written(ptsUs);
            }
        } catch (IOException e) {
            System.err.println("MP4 stand-in: " + e);
        }
    }

    public synchronized void stop() {
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                System.err.println("MP4 stand-in: " + e);
            }
            out = null;
            flv = null;
        }
    }

    public synchronized void destroy() {
        stop();
        handle = 0;
    }

    /** Clips are what was written so far; the expected length has no effect here. */
    public int setExpectedClipDurationSeconds(int seconds) {
        return 0;
    }

    public int setMinimalClipDurationSeconds(int seconds) {
        minimalClipSeconds = seconds;
        return 0;
    }

    public synchronized int recordClip(String targetPath) {
        if (targetPath == null || targetPath.isEmpty()) {
            return RecCode.REC_CLIP_BAD_FILENAME;
        }
        if (getLastRecordDurationUs() < minimalClipSeconds * 1000000L) {
            return RecCode.REC_CLIP_DURATION_TOO_SHORT;
        }
        try (InputStream in = new FileInputStream(outputFilePath); OutputStream clip = new FileOutputStream(targetPath)) {
            if (out != null) {
                out.flush();
            }
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                clip.write(buf, 0, n);
            }
            return RecCode.REC_CLIP_OK;
        } catch (IOException e) {
            new File(targetPath).delete();
            return RecCode.REC_CLIP_ERROR;
        }
    }

    public long getLastRecordDurationUs() {
        return firstPtsUs < 0 ? 0 : lastPtsUs - firstPtsUs;
    }

    private void written(long ptsUs) {
        if (firstPtsUs < 0) {
            firstPtsUs = ptsUs;
        }
        lastPtsUs = Math.max(lastPtsUs, ptsUs);
    }

    private static byte[] copy(ByteBuffer bb, int offset, int size) {
        byte[] arr = new byte[size];
        ByteBuffer dup = bb.duplicate();
        dup.position(offset);
        dup.get(arr);
        return arr;
    }
}
