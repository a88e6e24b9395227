/*
 * VideoFormatter that passes already-encoded video and audio frames to an MP4NativeWriter, which
 * builds the file. create makes and initialises the writer, the addVideoTrack and addAudioTrack
 * calls describe the tracks, and the first frame written starts the writer through start. onFlush
 * stops the writer and destroy releases it. The first and last timestamps of each track are kept
 * to report a duration. Clip recording and clip durations are not supported here.
 */
package com.velnerix.magicsdk.core.format;

import com.velnerix.magicsdk.core.encoder.MP4NativeWriter;
import com.velnerix.magicsdk.core.encoder.h264.H264Decoder;
import com.velnerix.magicsdk.core.util.Log;

import java.nio.ByteBuffer;

public class NativeMP4Generator extends VideoFormatter {
    private Log log = Log.getLog("NativeMP4Generator", 4);

    /**
     * Null before create and after destroy. It is protected so a subclass can build its own writer
     * in create.
     */
    protected MP4NativeWriter mp4NativeWriter = null;
    private String outputFileName;
    private boolean hasNoAudio;
    private boolean started = false;
    private H264Decoder decoder = null;
    private int width = 0;
    private int height = 0;
    /**
     * Each stays -1 until the first frame of its track is written.
     */
    private long firstVideoDTS = -1;
    private long lastVideoDTS = -1;
    private long firstVideoPTS = -1;
    private long lastVideoPTS = -1;
    private long firstAudioPTS = -1;
    private long lastAudioPTS = -1;
    private long frameCounter = 0;

    public long getNativeCtx() {
        return mp4NativeWriter == null ? 0 : mp4NativeWriter.getNativeHandler();
    }

    /**
     * Returns false while a writer already exists, so destroy must be called before the generator
     * is created again.
     */
    public boolean create(String filename, boolean hasNoAudio, boolean isSupportRay) {
        log.i("create");
        if (null == mp4NativeWriter) {
            this.outputFileName = filename;
            this.hasNoAudio = hasNoAudio;
            started = false;
            firstVideoDTS = lastVideoDTS = firstVideoPTS = lastVideoPTS = -1;
            firstAudioPTS = lastAudioPTS = -1;

            mp4NativeWriter = new MP4NativeWriter(1, false);
            mp4NativeWriter.setOutputFilePath(filename);
            mp4NativeWriter.init();

            return true;
        }

        return false;
    }

    public void destroy() {
        log.i("destroy");
        if (null != mp4NativeWriter) {
            mp4NativeWriter.destroy();
            mp4NativeWriter = null;
            started = false;
        }
    }
    
    /**
     * Requires create first. Only the combined parameter buffer reaches the writer, along with the
     * size values.
     */
    public boolean addVideoTrack(int width, int height, int fps, int bitRate,
    		ByteBuffer ppsSps, int pppSpsLen,
    		ByteBuffer sps, ByteBuffer pps) {
        log.i("addVideoTrack");
        mp4NativeWriter.AddVideoTrack(ppsSps, pppSpsLen);
        mp4NativeWriter.setVideoWidth(width);
        mp4NativeWriter.setVideoHeight(height);
        mp4NativeWriter.setVideoFrameRate(fps);
        mp4NativeWriter.setVideoBitRate(bitRate);
        this.width = width;
        this.height = height;

        return true;
    }
    
    public boolean addAudioTrack(int sampleRate, int sampleFmt, int channels, int bitRate,
    		ByteBuffer info, int infoLen) {
        log.i("addAudioTrack");
        mp4NativeWriter.AddAudioTrack(info, infoLen);
        mp4NativeWriter.setAudioSampleRate(sampleRate);
        mp4NativeWriter.setAudioChannelCount(channels);
        mp4NativeWriter.setAudioBitRate(bitRate);

        return true;
    }

    /**
     * The writer takes pts before dts, the reverse of this method's parameter order. A failed
     * start returns STATUS_ERR, and the frame is dropped.
     */
    protected int onVideoFrame(ByteBuffer buffer, int offset, int size, long dts, long pts, boolean isKey) {
        if (!start()) {
            return STATUS_ERR;
        }

        mp4NativeWriter.AppendEncodedVideoFrame(buffer, offset, size, pts, dts, isKey);

        if (firstVideoDTS == -1) {
            firstVideoDTS = dts;
            firstVideoPTS = pts;
        }
        lastVideoDTS = dts;
        lastVideoPTS = pts;

        return STATUS_SUCCESS;
    }

    /**
     * A non-zero result from the writer means failure. started stays false in that case, so the
     * next frame tries again.
     */
    public boolean start() {
        if (!started) {
            int result = mp4NativeWriter.start();
            if (result != 0) {
                return false;
            }
            started = true;
        }

        return started;
    }

    protected int onAudioFrame(ByteBuffer buffer, int offset, int size, long pts) {
        if (!start()) {
            return STATUS_ERR;
        }

        mp4NativeWriter.AppendEncodedAudioFrame(buffer, offset, size, pts);

        if (firstAudioPTS == -1) {
            firstAudioPTS = pts;
        }
        lastAudioPTS = pts;

        return STATUS_SUCCESS;
    }

    public int setExpectedClipDurationSeconds(int seconds) {
        return -1;
    }

    public int setMinimalClipDurationSeconds(int seconds) {
        return -1;
    }

    public int recordClip(String lastClipPath) {
        return REC_CLIP_UNSUPPORTED;
    }

    /**
     * This stops the writer but keeps it; destroy still has to release it.
     */
    protected void onFlush() {
        log.i("fluash");
        mp4NativeWriter.stop();
    }

    /**
     * Each difference is last minus first. With no audio written, the audio difference is -1 minus
     * -1, which is 0. So video pts from 0 to 1000000 gives 1000000, and a generator with no frames
     * at all gives 0.
     */
    public long getLastRecordDuration() {
        log.i("getLastRecordDuration");
        long clip0video = lastVideoPTS - firstVideoPTS;
        long clip0audio = lastAudioPTS - firstAudioPTS;
        return Math.max(clip0video, clip0audio);
    }
}
