package com.velnerix.magicsdk.core;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.velnerix.magicsdk.core.audio.PcmRecorder;
import com.velnerix.magicsdk.core.encoder.HWEncoder;
import com.velnerix.magicsdk.core.encoder.SREncoder;
import com.velnerix.magicsdk.core.encoder.SWEncoder;
import com.velnerix.magicsdk.core.encoder.h264.H264Encoder;
import com.velnerix.magicsdk.core.format.VideoFormatter;
import com.velnerix.magicsdk.core.util.Log;
import com.velnerix.magicsdk.core.video.VideoSource;
import com.velnerix.magicsdk.core.video.VideoSourceListener;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Records a VideoSource and the microphone to an RTMP URL (a live) or an MP4 file. Frames are
 * taken at the profile's frame rate and stamped in microseconds since the start, paused time
 * left out; the encoder ("software": SWEncoder, else HWEncoder) writes them through the
 * VideoFormatter. The first encoder error stops the frame flow and goes to
 * MagicRecorderListener.onRecordingError; stopRecording ends the recording.
 */
public class MagicRecorder implements VideoSourceListener, SREncoder.SREncoderCallback {
    private static final Log log = Log.getLog("MagicRecorder");

    public interface PrepareResultListener {
        void onResult(int result);
    }

    public interface MagicRecorderListener {
        void onRecordingError(int errCode);

        void onRecordingStop();

        /** progress: the last encoded video frame's time in ms since the start. */
        void onEncoderProgress(long progress);

        /** speed: bytes per second written out; level: 0 good, 1 lagging over 1 s, 2 over 3 s. */
        void onTrafficSpeed(long speed, int level);
    }

    public interface MagicMicLevelListener {
        void micLevel(int speaking_level);
    }

    /**
     * Recording settings. Sizes are in pixels, bit rates in kbit/s, the key-frame interval in
     * seconds; the encoder type is "software" or "hardware".
     */
    public static class RecorderProfile {
        public static final String Key_FrameRate = "frame-rate";
        public static final String Key_VideoBitRate = "video-bit-rate";
        public static final String Key_AudioBitRate = "audio-bit-rate";
        public static final String Key_Width = "width";
        public static final String Key_Height = "height";
        public static final String Key_EncoderType = "encoder-type";
        public static final String Key_VideoProfile = "video-profile";
        public static final String Key_VideoIFrameInterval = "i-frame-interval";
        public static final String Key_MicRecDisabled = "mic-rec-disabled";
        public static final String Key_RtmpIsSupportRay = "rtmp-is-support-ray";
        public static final String Key_AlterHost = "alter-host";
        public static final String Key_AlterPort = "alter-port";

        private final Bundle values = new Bundle();

        public void setInteger(String key, int value) {
            values.putInt(key, value);
        }

        public void setString(String key, String value) {
            values.putString(key, value);
        }

        public void setBoolean(String key, boolean value) {
            values.putBoolean(key, value);
        }
    }

    private final Bundle profile;
    private final int fps;
    private final boolean micDisabled;
    private MagicRecorderListener listener;
    private SREncoder.SREncoderThumnailCallback thumnailCallback;
    private String logFilePath;
    private VideoFormatter.LiveLogWriteListener logWriteListener;

    private volatile SREncoder encoder;
    private VideoFormatter formatter;
    private VideoSource videoSource;
    private PcmRecorder pcmRecorder;
    private final SREncoder.AVRawFrame audioFrame = new SREncoder.AVRawFrame(0);
    private final AtomicBoolean errorReported = new AtomicBoolean();
    private boolean live;
    private volatile boolean paused;
    private volatile boolean micForbidden;
    private long startUs;
    private long pausedAtUs;
    private volatile long pausedTotalUs;
    private long nextFrameUs;
    private long durationMs;
    private long lastTrafficReportMs;

    private MagicRecorder(RecorderProfile profile) {
        this.profile = profile.values;
        fps = this.profile.getInt(RecorderProfile.Key_FrameRate);
        micDisabled = this.profile.getBoolean(RecorderProfile.Key_MicRecDisabled);
    }

    /**
     * Checks that the device can record its screen (Android 5.0 and up) and readies the encoders.
     * Returns the result (0 or a MagicErrCode.Prepare_ code), or with async
     * MagicErrCode.Prepare_Processing and later hands the result to listener on another thread.
     */
    public static int prepare(Context context, boolean async, final PrepareResultListener listener) {
        if (!async) {
            return prepareInt();
        }
        new Thread("MagicRecorder.prepare") {
            @Override
            public void run() {
                listener.onResult(prepareInt());
            }
        }.start();
        return MagicErrCode.Prepare_Processing;
    }

    private static int prepareInt() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return MagicErrCode.Prepare_Prohibited;
        }
        H264Encoder.prepare();
        return MagicErrCode.OK;
    }

    public static MagicRecorder createScreenRecorder(RecorderProfile profile) {
        return new MagicRecorder(profile);
    }

    public void setRecordingListener(MagicRecorderListener listener) {
        this.listener = listener;
    }

    public void setSrEncoderThumnailCallback(SREncoder.SREncoderThumnailCallback callback) {
        thumnailCallback = callback;
    }

    /** Where a live's writer puts its log, and who hears when it is written. */
    public void setLogWriteConfig(String logFilePath, VideoFormatter.LiveLogWriteListener listener) {
        this.logFilePath = logFilePath;
        this.logWriteListener = listener;
    }

    /**
     * Opens the output and the encoders and starts taking frames from source and the microphone.
     * An rtmp:// url makes a live. False when already recording, or when opening fails, which
     * also goes to onRecordingError as MagicErrCode.Recording_OpenFailed.
     */
    public boolean startRecording(String url, String thumbnailPath, VideoFormatter.VideoFormatterType type, VideoSource source) {
        if (encoder != null) {
            return false;
        }
        live = url != null && url.startsWith("rtmp://");
        int width = profile.getInt(RecorderProfile.Key_Width);
        int height = profile.getInt(RecorderProfile.Key_Height);
        int videoBitRate = profile.getInt(RecorderProfile.Key_VideoBitRate);
        int audioBitRate = profile.getInt(RecorderProfile.Key_AudioBitRate);
        int iFrameInterval = profile.getInt(RecorderProfile.Key_VideoIFrameInterval);
        String alterHost = profile.getString(RecorderProfile.Key_AlterHost);
        int alterPort = profile.getInt(RecorderProfile.Key_AlterPort);
        formatter = VideoFormatter.create(live ? VideoFormatter.VideoFormat.RTMP : VideoFormatter.VideoFormat.MP4, type);
        formatter.setLogFilePath(logFilePath);
        SREncoder enc;
        if ("software".equals(profile.getString(RecorderProfile.Key_EncoderType))) {
            enc = new SWEncoder(width, height, fps, videoBitRate, audioBitRate, iFrameInterval,
                    profile.getBoolean(RecorderProfile.Key_RtmpIsSupportRay), alterHost, alterPort, formatter,
                    profile.getString(RecorderProfile.Key_VideoProfile), logWriteListener);
        } else {
            enc = new HWEncoder(width, height, fps, videoBitRate, audioBitRate, iFrameInterval, formatter);
            formatter.configure(videoBitRate, audioBitRate, alterHost, alterPort, logWriteListener);
        }
        log.i("start %s %dx%d@%d with %s", url, width, height, fps, enc.getName());
        enc.setEncoderCallback(this);
        enc.setThumnailCallback(thumnailCallback);
        errorReported.set(false);
        if (!enc.open(url, thumbnailPath, micDisabled, true, live)) {
            onEncoderError(MagicErrCode.Recording_OpenFailed);
            return false;
        }
        startUs = System.nanoTime() / 1000;
        pausedTotalUs = 0;
        paused = false;
        nextFrameUs = 0;
        lastTrafficReportMs = System.currentTimeMillis();
        encoder = enc;
        if (!micDisabled) {
            pcmRecorder = new PcmRecorder(enc.getAudioSampleRate(), enc.getAudioChannelCount(), pcmListener);
            pcmRecorder.start();
        }
        setVideoSource(source);
        return true;
    }

    /** Records from source from now on; the previous source is let go (not stopped). */
    public synchronized void setVideoSource(VideoSource source) {
        if (videoSource != null && videoSource != source) {
            videoSource.setVideoSourceListener(null);
        }
        videoSource = source;
        if (source != null) {
            source.setVideoSourceListener(this);
        }
    }

    /**
     * Ends the recording: the source and the microphone are let go, the encoders flushed and the
     * output closed. Returns false when nothing was recording.
     */
    public boolean stopRecording() {
        SREncoder enc = encoder;
        if (enc == null) {
            return false;
        }
        encoder = null;
        setVideoSource(null);
        if (pcmRecorder != null) {
            pcmRecorder.stop();
            pcmRecorder = null;
        }
        resume();
        durationMs = (System.nanoTime() / 1000 - startUs - pausedTotalUs) / 1000;
        enc.close();
        log.i("stopped after %d ms", durationMs);
        if (listener != null) {
            listener.onRecordingStop();
        }
        return true;
    }

    /** Recorded time in ms, paused time left out; after a stop, the whole recording's. */
    public long getRecordingDuration() {
        return encoder == null ? durationMs : ((paused ? pausedAtUs : System.nanoTime() / 1000) - startUs - pausedTotalUs) / 1000;
    }

    public boolean isLive() {
        return live;
    }

    /** Frames and sound are dropped while paused; the time paused is left out of the timestamps. */
    public synchronized void pause() {
        if (encoder != null && !paused) {
            pausedAtUs = System.nanoTime() / 1000;
            paused = true;
        }
    }

    public synchronized void resume() {
        if (paused) {
            pausedTotalUs += System.nanoTime() / 1000 - pausedAtUs;
            paused = false;
        }
    }

    public boolean isPaused() {
        return paused;
    }

    /** 0: the microphone is heard, 1: it is muted, 2: this recording has no sound. */
    public int getMicForbiddenLiving() {
        return micDisabled ? 2 : micForbidden ? 1 : 0;
    }

    /** Mutes or unmutes the microphone (silence keeps the sound track going); false with no sound or no recording. */
    public boolean setMicForbiddenLiving(boolean forbidden) {
        if (micDisabled || encoder == null) {
            return false;
        }
        micForbidden = forbidden;
        return true;
    }

    @Override
    public boolean onVideoFrame(VideoSource source, ByteBuffer picture, int w, int h, int[] textures, int textureWidth, int textureHeight) {
        SREncoder enc = encoder;
        if (enc == null || paused || errorReported.get()) {
            return false;
        }
        long now = System.nanoTime() / 1000;
        long interval = 1000000L / fps;
        // A frame a little early still counts, so a source that runs at a multiple of fps keeps it.
        if (now + interval / 4 < nextFrameUs) {
            return false;
        }
        nextFrameUs = Math.max(nextFrameUs, now - interval) + interval;
        return enc.videoEncode(picture, w, h, now - startUs - pausedTotalUs);
    }

    @Override
    public void onVideoFrameCaptureError(VideoSource source, int errorCode) {
        log.e("video capture error %d", errorCode);
    }

    private final PcmRecorder.PcmListener pcmListener = new PcmRecorder.PcmListener() {
        @Override
        public void onPcmData(ByteBuffer pcm, int size, long captureTimeUs) {
            SREncoder enc = encoder;
            if (enc == null || paused || errorReported.get()) {
                return;
            }
            if (micForbidden) {
                Arrays.fill(pcm.array(), pcm.arrayOffset(), pcm.arrayOffset() + size, (byte) 0);
            }
            audioFrame.buffer = pcm;
            audioFrame.size = size;
            audioFrame.pts = Math.max(0, captureTimeUs - startUs - pausedTotalUs);
            enc.audioEncode(audioFrame);
        }
    };

    @Override
    public void onEncoderError(int errCode) {
        if (errorReported.compareAndSet(false, true)) {
            log.e("recording error 0x%08X", errCode);
            if (listener != null) {
                listener.onRecordingError(errCode);
            }
        }
    }

    @Override
    public void onEncodedFrame(int size, long pts, boolean isVideo) {
        if (listener == null || !isVideo) {
            return;
        }
        listener.onEncoderProgress(pts / 1000);
        long now = System.currentTimeMillis();
        if (now - lastTrafficReportMs >= 1000) {
            lastTrafficReportMs = now;
            long queuedUs = formatter.getQueuedDuration();
            listener.onTrafficSpeed(formatter.getWriteSpeed(), queuedUs < 1000000 ? 0 : queuedUs < 3000000 ? 1 : 2);
        }
    }
}
