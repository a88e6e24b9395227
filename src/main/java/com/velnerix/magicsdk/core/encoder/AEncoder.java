/*
 * Records video and audio to an MP4 file by passing raw frames to an MP4NativeWriter, which
 * creates the encoders and writes the output itself. The encoder setup and frame hooks of
 * SREncoder are overridden to configure that writer and forward frames to it. The inner
 * DummyMP4Generator only hands the output path to the writer and reports a duration taken from
 * video frame times, so most of its frame and clip methods refuse to work. The call order is:
 * open() runs init() on the writer, then super.open(), then start(). The writer is stopped and
 * released only after both the video and the audio encoder have been closed.
 */
package com.velnerix.magicsdk.core.encoder;

import android.util.Log;

import com.velnerix.magicsdk.core.LocalDevice;
import com.velnerix.magicsdk.core.Rule;
import com.velnerix.magicsdk.core.audio.PcmRecorder;
import com.velnerix.magicsdk.core.format.VideoFormatter;

import java.nio.ByteBuffer;

/**
 * AEncoder is a subclass of SREncoder, and its basic functions are
 * as same as SREncoder.
 * But, AEncoder supports Android Hardware video encoder.
 */

public class AEncoder extends SREncoder {
    /**
     * Log tag shared by the outer class; DummyMP4Generator declares its own.
     */
    static final String TAG = "AEncoder";

    /**
     * Set just before the native writer is started in open(), whether or not start succeeds.
     */
    private boolean started = false;
    /**
     * Together with audioStopped, records which encoders have been closed, so the writer is torn
     * down only by the second close.
     */
    private boolean videoStopped = false;
    private boolean audioStopped = false;
    /**
     * Zero means no video frame has been seen yet; the first frame overwrites it with its
     * microsecond time.
     */
    private long firstVideoFrameTimestampUs = 0l;
    private long lastVideoFrameTimestampUs = 0l;

    /**
     * Owned by this encoder and set to null by destroyAEncoder, after which no other method can
     * use it.
     */
    private MP4NativeWriter mp4NativeWriter;

    /**
     * Static, so it can run before any AEncoder exists; it asks the native side for the video
     * encoder capabilities.
     */
    public static void prepare() {
        MP4NativeWriter.FetchVideoEncoderCapabilities();
    }

    public AEncoder(int width, int height, int fps, int videoBitRate, int audioBitRate,
                    int iframeInterval, VideoFormatter videoFormatter) {
        // The profile is fixed to "baseline" here, and the fps and bitrate arguments are passed to
        // super in a different order than this constructor receives them.
        super(width, height, "baseline", videoBitRate,
                audioBitRate, fps, iframeInterval, videoFormatter);

        mp4NativeWriter = new MP4NativeWriter(1, true);

        // The stride has to be set in the constructor because it depends on the width and height
        // that super has just stored.
        calcVideoStride();

        Log.w(TAG, "************************");
        Log.w(TAG, " width: " + width + " height: " + height);
    }

    /**
     * Stops nothing by itself; callers run stop() on the writer first. The null check makes a
     * second call do nothing.
     */
    private void destroyAEncoder() {
        if (mp4NativeWriter != null) {
            mp4NativeWriter.destroy();
            mp4NativeWriter = null;
        }
    }

    private void calcVideoStride() {
        // Rounds the width up to a multiple of 16: a width of 1080 gives (1080 + 15) / 16 = 68,
        // and 68 * 16 = 1088. A width of 720 stays 720.
        videoStride = (videoWidth + 15) / 16 * 16;
        videoSliceHeight = videoHeight;
    }

    @Override
    protected VideoFormatter buildVideoFormatter() {
        return new DummyMP4Generator();
    }

    @Override
    protected boolean checkVideoTrack() {
        Log.w(TAG, "checkVideoTrack");

        return true;
    }

    @Override
    protected boolean checkAudioTrack() {
        Log.w(TAG, "checkAudioTrack");

        return true;
    }

    @Override
    protected boolean openVideoEncoder(LocalDevice.DeviceConfig deviceConfig) {
        boolean result = true;

        // Registers the video track with no config data; the real codec setup happens in the
        // native writer below.
        addVideoTrack(null, 0, null, null);

        Log.w(TAG, "openVideoEncoder");

        // The video encoder has to exist before the setters that follow can configure it.
        mp4NativeWriter.createVideoEncoder();

        Log.w(TAG, " w:" + videoWidth + " h:" + videoHeight + " fps:" + fps
                + " bps:" + videoBitrate);

        mp4NativeWriter.setVideoWidth(videoWidth);
        mp4NativeWriter.setVideoHeight(videoHeight);
        mp4NativeWriter.setVideoFrameRate(fps);
        // The stored bitrate is multiplied by 1000 before it is passed on, so 2000 becomes
        // 2,000,000.
        mp4NativeWriter.setVideoBitRate(videoBitrate * 1000);
        // The keyframe interval sent to the native writer is always 5; the iframeInterval argument
        // is not used here.
        mp4NativeWriter.setVideoIFramesInterval(5);
        Rule rule = LocalDevice.getRule();
        Log.w(TAG, "color format is " + rule.getVideoColorFormat());
        // The device rule picks the input layout. Value 1 selects planar input with pixelFormat 1,
        // and value 2 selects semi-planar input with pixelFormat 3. Any other value makes this
        // method return false.
        switch (rule.getVideoColorFormat()) {
            case 1:
                pixelFormat = 1;
                mp4NativeWriter.setVideoColorFormatYUV420Planar();
                break;
            case 2:
                pixelFormat = 3;
                mp4NativeWriter.setVideoColorFormatYUV420SemiPlanar();
                break;
            default:
                Log.e(TAG, "unexpected color format " + rule.getVideoColorFormat());
                result = false;
                break;
        }

        return result;
    }

    @Override
    protected boolean openAudioEncoder(LocalDevice.DeviceConfig deviceConfig) {
        // As with video, the track is registered without config data because the native writer
        // supplies it.
        addAudioTrack(null, 0);

        Log.w(TAG, "openAudioEncoder");
        Log.w(TAG, "sampleRate:" + sampleRate
                + ", channelCount:" + channelCount
                + ", audioBitrate:" + audioBitrate);

        mp4NativeWriter.createAudioEncoder();
        mp4NativeWriter.setAudioSampleRate(sampleRate);
        mp4NativeWriter.setAudioChannelCount(channelCount);
        mp4NativeWriter.setAudioBitRate(audioBitrate * 1000);

        // recorder buffer size plus 4096 bytes of headroom
        int maxInputSize = PcmRecorder.getBufferSize(sampleRate, sampleFormat, channelCount) + 4096;
        Log.w(TAG, "max-size:" + maxInputSize);

        mp4NativeWriter.setAudioMaxInputSize(maxInputSize);
        // The channel mask is always set to mono, whatever channelCount holds.
        mp4NativeWriter.setAudioChannelMaskMono();

        return true;
    }

    @Override
    protected void closeVideoEncoder() {
        Log.w(TAG, "closeVideoEncoder");
        // Whichever of the two close methods runs second stops the writer and releases it.
        videoStopped = true;
        if (audioStopped) {
            mp4NativeWriter.stop();
            destroyAEncoder();
        }
    }

    @Override
    protected void closeAudioEncoder() {
        Log.w(TAG, "closeAudioEncoder");
        audioStopped = true;
        if (videoStopped) {
            mp4NativeWriter.stop();
            destroyAEncoder();
        }
    }

    @Override
    protected boolean videoFrameEncode(AVRawFrame yuvframe) {
        // Microseconds from the monotonic clock, so the times are unaffected by wall-clock
        // changes.
        long us = System.nanoTime() / 1000;

        // Only the first frame sets the start time. Every frame moves the end time, which
        // getLastRecordDuration uses.
        if (firstVideoFrameTimestampUs == 0) {
            firstVideoFrameTimestampUs = us;
        }
        lastVideoFrameTimestampUs = us;

        // The frame is read from the buffer's current position for yuvframe.size bytes, and is
        // stamped with a fresh clock reading.
        mp4NativeWriter.AppendVideoFrame(yuvframe.buffer, yuvframe.buffer.position(), yuvframe.size, System.nanoTime() / 1000);
        return true;
    }

    @Override
    protected boolean audioFrameEncode(AVRawFrame pcmFrame) {
        // Audio uses the same clock as video, so both streams share one time base.
        mp4NativeWriter.AppendAudioFrame(pcmFrame.buffer, pcmFrame.buffer.position(), pcmFrame.size, System.nanoTime() / 1000);

        return true;
    }

    @Override
    protected void flushEncoder() {
        Log.w(TAG, "flushEncoder");
    }

    @Override
    public boolean isHardwareEncoder() {
        Log.w(TAG, "isHardwareEncoder");

        return true;
    }

    @Override
    public boolean open(String outputFileName, String thumbnailPath,
                        boolean hasNoAudio, boolean isNoTrailer, boolean isLiveEncoder) {
        boolean ret;
        Log.w(TAG, "open");

        // The native layer has to initialise before super.open, because the open hooks that
        // super.open calls configure the writer.
        if (mp4NativeWriter.init() != 0) {
            Log.w(TAG, "native layer init failed");
            return false;
        }
        Log.w(TAG, "super.open");

        ret = super.open(outputFileName, thumbnailPath, hasNoAudio, isNoTrailer, isLiveEncoder);
        // The writer is started only after super.open succeeded. A non-zero return value from
        // start closes the encoder again and makes open fail.
        if (ret) {
            started = true;
            int retState = mp4NativeWriter.start();
            Log.w(TAG, "native recorder.start() return " + retState);
            ret = retState == 0;
            if (!ret) {
                close();
            }
        }

        return ret;
    }

    @Override
    public String getName() {
        // The returned name is the string as written, "AEEncoder", which differs from the class
        // name.
        return "AEEncoder";
    }

    /**
     * An inner (non-static) class, so it reaches the enclosing encoder's writer and frame times.
     */
    public class DummyMP4Generator extends VideoFormatter {
        private static final String TAG = "DummyMP4Generator";

        DummyMP4Generator() {
            Log.w(TAG, "construct a DummyMP4Generator instance");
        }

        /**
         * Not supported: there is no native formatter context.
         */
        @Override
        public long getNativeCtx() {
            throw new UnsupportedOperationException();
        }

        /**
         * Passes the output file path on to the native writer.
         *
         * @return always true
         */
        @Override
        public boolean create(String outputFileName, boolean hasNoAudio, boolean isSupportRay) {
            Log.w(TAG, "target file is " + outputFileName + "wit/sdh autio:" + hasNoAudio);

            // Only the path is passed on here; the file itself is written by the native writer.
            mp4NativeWriter.setOutputFilePath(outputFileName);

            return true;
        }

        @Override
        public void destroy() {

        }

        /**
         * Only logs; the native writer sets up the video track itself.
         *
         * @return always true
         */
        @Override
        public boolean addVideoTrack(int width, int height, int fps, int bitRate, ByteBuffer extraData, int extraDataSize, ByteBuffer sps, ByteBuffer pps) {
            Log.w(TAG, "add video track");

            return true;
        }

        /**
         * Only logs; the native writer sets up the audio track itself.
         *
         * @return always true
         */
        @Override
        public boolean addAudioTrack(int sampleRate, int sampleFmt, int channels, int bitRate, ByteBuffer extraData, int extraDataSize) {
            Log.w(TAG, "add audio track");

            return true;
        }

        /**
         * Not supported: frames go straight to the native writer.
         */
        @Override
        public int onVideoFrame(ByteBuffer data, int offset, int size, long dts, long pts, boolean isKeyFrame) {
            throw new UnsupportedOperationException();
        }

        /**
         * Not supported: frames go straight to the native writer.
         */
        @Override
        public int onAudioFrame(ByteBuffer data, int offset, int size, long pts) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int setExpectedClipDurationSeconds(int seconds) {
            // Returns -1 and stores nothing, because this formatter has no clip handling.
            return -1;
        }

        @Override
        public int setMinimalClipDurationSeconds(int seconds) {
            return -1;
        }

        @Override
        public int recordClip(String targetFilePath) {
            return REC_CLIP_UNSUPPORTED;
        }

        @Override
        public void onFlush() {
            Log.w(TAG, "flush");
        }

        @Override
        public long getLastRecordDuration(){
            // The result is the span between the first and last video frames in microseconds. With
            // a first frame at 1,000,000 and a last at 4,500,000 it is 3,500,000, and it is 0
            // before any frame arrives.
            Log.w(TAG, "getDuration ()" + (lastVideoFrameTimestampUs - firstVideoFrameTimestampUs));

            return lastVideoFrameTimestampUs - firstVideoFrameTimestampUs;
        }
    }
}
