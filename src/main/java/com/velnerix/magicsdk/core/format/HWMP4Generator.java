/*
 * create opens a MediaMuxer for the file. Each addVideoTrack and addAudioTrack call adds a track,
 * then starts the muxer once every needed track exists. MediaMuxer takes no tracks after start, so
 * all tracks must be added before frames arrive. Video and audio frames then become samples
 * through one write path, which also tracks the first and latest pts for getLastRecordDuration.
 * destroy stops a started muxer, releases it and allows a later create.
 */
package com.velnerix.magicsdk.core.format;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.velnerix.magicsdk.core.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Writes MP4 through Android's MediaMuxer. The muxer starts once the video track and, unless the
 * output has no audio, the audio track are added; frames before that are refused with STATUS_ERR.
 * Clips are not supported.
 */
public class HWMP4Generator extends VideoFormatter {
    private static final Log log = Log.getLog("HWMP4Generator", 4);

    private MediaMuxer muxer;
    private boolean hasNoAudio;
    /**
     * -1 until addTrack returns the muxer's index for the track.
     */
    private int videoTrack = -1;
    private int audioTrack = -1;
    private boolean started;
    private long firstPts = -1;
    private long lastPts = -1;

    /** MediaMuxer has no native context to share. */
    @Override
    public long getNativeCtx() {
        return 0;
    }

    @Override
    public boolean create(String outputFileName, boolean hasNoAudio, boolean isSupportRay) {
        try {
            muxer = new MediaMuxer(outputFileName, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException | RuntimeException e) {
            log.e("failed to create %s: %s", outputFileName, e);
            return false;
        }
        this.hasNoAudio = hasNoAudio;
        return true;
    }

    @Override
    public void destroy() {
        if (muxer != null) {
            // stop is called only on a started muxer; its exception is logged so release still
            // runs.
            if (started) {
                try {
                    muxer.stop();
                } catch (RuntimeException e) {
                    log.e("failed to stop muxer: %s", e);
                }
            }
            muxer.release();
            muxer = null;
            started = false;
        }
    }

    @Override
    public boolean addVideoTrack(int width, int height, int fps, int bitRate, ByteBuffer ascInfo, int ascLen, ByteBuffer sps, ByteBuffer pps) {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        // csd-0 and csd-1 are set only when both SPS and PPS are given.
        if (sps != null && pps != null) {
            format.setByteBuffer("csd-0", sps);
            format.setByteBuffer("csd-1", pps);
        }
        videoTrack = muxer.addTrack(format);
        startIfReady();
        return true;
    }

    @Override
    public boolean addAudioTrack(int sampleRate, int fmt, int channels, int bitRate, ByteBuffer ascInfo, int ascLen) {
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels);
        // ascInfo becomes the AAC codec config; ascLen is not used.
        format.setByteBuffer("csd-0", ascInfo);
        audioTrack = muxer.addTrack(format);
        startIfReady();
        return true;
    }

    private void startIfReady() {
        // With audio, adding video alone does not start the muxer; adding audio next does, and the
        // two adds may come in either order.
        if (videoTrack >= 0 && (hasNoAudio || audioTrack >= 0)) {
            muxer.start();
            started = true;
        }
    }

    @Override
    protected int onVideoFrame(ByteBuffer bb, int offset, int size, long dts, long pts, boolean isKeyFrame) {
        return write(videoTrack, bb, offset, size, pts, isKeyFrame ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
    }

    @Override
    protected int onAudioFrame(ByteBuffer bb, int offset, int size, long pts) {
        return write(audioTrack, bb, offset, size, pts, 0);
    }

    private int write(int track, ByteBuffer bb, int offset, int size, long pts, int flags) {
        // Frames arriving before start are not written and return STATUS_ERR.
        if (!started) {
            return STATUS_ERR;
        }
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(offset, size, pts, flags);
        muxer.writeSampleData(track, bb, info);
        if (firstPts < 0) {
            firstPts = pts;
        }
        // Taking the max keeps interleaved video and audio from shrinking the duration.
        lastPts = Math.max(lastPts, pts);
        return STATUS_SUCCESS;
    }

    @Override
    public int setExpectedClipDurationSeconds(int clipSeconds) {
        // -1 reports that clip durations are not supported.
        return -1;
    }

    @Override
    public int setMinimalClipDurationSeconds(int clipSeconds) {
        return -1;
    }

    @Override
    public int recordClip(String fileName) {
        return REC_CLIP_UNSUPPORTED;
    }

    /** The muxer writes as it goes; it is finished in destroy. */
    @Override
    protected void onFlush() {
    }

    @Override
    public long getLastRecordDuration() {
        // First pts 1000000 and latest 11000000 give 10000000 µs over both tracks; 0 before any
        // sample.
        return firstPts < 0 ? 0 : lastPts - firstPts;
    }
}
