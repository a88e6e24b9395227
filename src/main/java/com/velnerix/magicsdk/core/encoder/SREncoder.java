/*
 * A subclass supplies hooks to open, close, encode and flush; this class fixes their order. open
 * builds the formatter, creates the output, opens video and adds its track, then does the same for
 * audio. The RGBA videoEncode fills one reused YUV frame and may save a JPEG thumbnail. It then
 * goes through videoEncode(AVRawFrame) to the subclass. Every encode call returns false while not
 * opened, and each result passes through checked. close flushes the subclass, then the formatter,
 * then closes both encoders and destroys the output.
 */
package com.velnerix.magicsdk.core.encoder;

import android.graphics.Bitmap;

import com.velnerix.magicsdk.core.LocalDevice;
import com.velnerix.magicsdk.core.MagicErrCode;
import com.velnerix.magicsdk.core.format.VideoFormatter;
import com.velnerix.magicsdk.core.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Base of the recorder's encoders: it opens the output (a VideoFormatter) and the video and audio
 * encoders of a subclass, turns RGBA pictures into the YUV layout the video encoder takes, and
 * hands raw frames to the subclass. Encoding, opening and closing are serialized on this object.
 * A failed frame is reported once per frame to the SREncoderCallback. Bit rates are in kbit/s,
 * timestamps in microseconds.
 */
public abstract class SREncoder {
    private static final Log log = Log.getLog("SREncoder");
    /** A thumbnail is saved at the first frame and then at most once per this interval. */
    private static final long THUMBNAIL_INTERVAL_US = 30 * 1000 * 1000L;

    public interface SREncoderCallback {
        void onEncoderError(int errCode);

        void onEncodedFrame(int size, long pts, boolean isVideo);
    }

    public interface SREncoderThumnailCallback {
        void notifyThumnailSaved(String path);
    }

    /**
     * One raw picture or PCM block. size bytes from buffer's position; stride holds the row
     * length of each plane.
     */
    public static class AVRawFrame {
        public ByteBuffer buffer;
        public int size;
        public boolean isVideo;
        public long pts;
        public int width;
        public int height;
        /**
         * NV12 frames carry two strides (Y and interleaved UV); I420 frames carry three (Y, U, V).
         */
        public int[] stride;
        public int sliceHeight;
        public int pix_fmt;

        public AVRawFrame(int capacity) {
            buffer = ByteBuffer.allocate(capacity);
        }
    }

    protected int videoWidth;
    protected int videoHeight;
    protected int videoStride;
    protected int videoSliceHeight;
    protected String profile;
    protected int videoBitrate;
    protected int audioBitrate;
    protected int fps;
    protected int iframeInterval;
    /** 1: I420 (planar), 3: NV12 (semi-planar). */
    protected int pixelFormat = 1;
    protected int sampleRate = 44100;
    /** 1: signed 16-bit. */
    protected int sampleFormat = 1;
    protected int channelCount = 1;
    protected boolean hasNoAudio;
    protected VideoFormatter videoFormatter;
    protected SREncoderCallback callback;

    private boolean isSupportRay;
    private boolean noEncodeAudioFrame;
    private boolean opened;
    private String thumbnailPath;
    private SREncoderThumnailCallback thumnailCallback;
    /**
     * -1 means no thumbnail has been saved since the last open, so the next frame saves one
     * whatever its pts.
     */
    private long lastThumbnailUs = -1;
    /**
     * Allocated at the first RGBA picture and reused for every later one; its size and strides are
     * fixed from the values of that moment.
     */
    private AVRawFrame yuvFrame;

    protected SREncoder() {
    }

    public SREncoder(int width, int height, String profile, int videoBitRate, int audioBitRate,
                     int fps, int iframeInterval, VideoFormatter videoFormatter) {
        // No ray support, no alternate host or port, and no log listener.
        this(width, height, profile, videoBitRate, audioBitRate, fps, iframeInterval, false, null, 0,
                videoFormatter, null);
    }

    public SREncoder(int width, int height, String profile, int videoBitRate, int audioBitRate,
                     int fps, int iframeInterval, boolean isSupportRay, String alterHost, int alterPort,
                     VideoFormatter videoFormatter, VideoFormatter.LiveLogWriteListener listener) {
        this.videoWidth = width;
        this.videoHeight = height;
        // Stride and slice height start equal to width and height, so planes are packed with no
        // row padding.
        this.videoStride = width;
        this.videoSliceHeight = height;
        this.profile = profile;
        this.videoBitrate = videoBitRate;
        this.audioBitrate = audioBitRate;
        this.fps = fps;
        this.iframeInterval = iframeInterval;
        this.isSupportRay = isSupportRay;
        this.videoFormatter = videoFormatter;
        // configure runs only when a formatter is given; a null one later makes open fail.
        if (videoFormatter != null) {
            videoFormatter.configure(videoBitRate, audioBitRate, alterHost, alterPort, listener);
        }
    }

    /** The formatter open() writes through; by default the one given to the constructor. */
    protected VideoFormatter buildVideoFormatter() {
        return videoFormatter;
    }

    protected abstract boolean checkVideoTrack();

    protected abstract boolean checkAudioTrack();

    protected abstract boolean openVideoEncoder(LocalDevice.DeviceConfig deviceConfig);

    protected abstract boolean openAudioEncoder(LocalDevice.DeviceConfig deviceConfig);

    protected abstract void closeVideoEncoder();

    protected abstract void closeAudioEncoder();

    protected abstract boolean videoFrameEncode(AVRawFrame yuvframe);

    protected abstract boolean audioFrameEncode(AVRawFrame pcmFrame);

    protected abstract void flushEncoder();

    public abstract boolean isHardwareEncoder();

    public abstract String getName();

    public void setEncoderCallback(SREncoderCallback callback) {
        this.callback = callback;
    }

    public void setThumnailCallback(SREncoderThumnailCallback thumnailCallback) {
        this.thumnailCallback = thumnailCallback;
    }

    public void setNoEncodeAudioFrame(boolean noEncodeAudioFrame) {
        this.noEncodeAudioFrame = noEncodeAudioFrame;
    }

    public void setAudioChannelCount(int channelCount) {
        this.channelCount = channelCount;
    }

    public void setAudioSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public int getAudioChannelCount() {
        return channelCount;
    }

    public int getAudioSampleRate() {
        return sampleRate;
    }

    /**
     * Creates the output, then opens the video encoder and adds its track, then the same for
     * audio unless hasNoAudio. On failure the output is destroyed again.
     */
    public synchronized boolean open(String outputFileName, String thumbnailPath, boolean hasNoAudio,
                                     boolean isNoTrailer, boolean isLiveEncoder) {
        this.hasNoAudio = hasNoAudio;
        this.thumbnailPath = thumbnailPath;
        lastThumbnailUs = -1;
        // Called on every open, so a subclass can hand out a fresh output each session.
        videoFormatter = buildVideoFormatter();
        if (videoFormatter == null || !videoFormatter.create(outputFileName, hasNoAudio, isSupportRay)) {
            log.e("%s: failed to create output %s", getName(), outputFileName);
            return false;
        }
        LocalDevice.DeviceConfig deviceConfig = LocalDevice.getDeviceConfig();
        // && short-circuits: each track is added only after its encoder opened, the first failure
        // skips the rest, and hasNoAudio skips audio entirely.
        boolean ok = openVideoEncoder(deviceConfig) && checkVideoTrack()
                && (hasNoAudio || (openAudioEncoder(deviceConfig) && checkAudioTrack()));
        if (!ok) {
            log.e("%s: failed to open the encoders", getName());
            // Both closers run even when their encoder never opened, so subclass closers must
            // accept that.
            closeVideoEncoder();
            closeAudioEncoder();
            videoFormatter.destroy();
            return false;
        }
        // Set only after every step succeeded; until then encode calls return false without
        // reporting an error.
        opened = true;
        return true;
    }

    protected boolean addVideoTrack(ByteBuffer config, int configSize, ByteBuffer sps, ByteBuffer pps) {
        return videoFormatter.addVideoTrack(videoWidth, videoHeight, fps, videoBitrate, config, configSize, sps, pps);
    }

    protected boolean addAudioTrack(ByteBuffer config, int configSize) {
        return videoFormatter.addAudioTrack(sampleRate, sampleFormat, channelCount, audioBitrate, config, configSize);
    }

    protected void onEncodedReport(int size, long pts, boolean isVideo, boolean isKeyFrame) {
        if (callback != null) {
            callback.onEncodedFrame(size, pts, isVideo);
        }
    }

    public synchronized boolean videoEncode(AVRawFrame frame) {
        if (!opened) {
            return false;
        }
        return checked(videoFrameEncode(frame));
    }

    /** With setNoEncodeAudioFrame(true) the frame is already encoded and goes to the output as is. */
    public synchronized boolean audioEncode(AVRawFrame frame) {
        if (!opened) {
            return false;
        }
        if (noEncodeAudioFrame) {
            // The buffer's position is the offset; only STATUS_FAILED counts as a failure.
            return checked(videoFormatter.writeAudioFrame(frame.buffer, frame.buffer.position(), frame.size, frame.pts)
                    != VideoFormatter.STATUS_FAILED);
        }
        return checked(audioFrameEncode(frame));
    }

    /**
     * Encodes an RGBA picture of any size: it is scaled (nearest pixel) to the video size and
     * converted to pixelFormat's YUV 4:2:0 layout (BT.601, studio range).
     */
    public synchronized boolean videoEncode(ByteBuffer rgba, int width, int height, long pts) {
        if (!opened) {
            return false;
        }
        // For 640x480, the Y plane is 307200 bytes and the whole 4:2:0 frame is 460800, since
        // chroma adds half of Y.
        int ySize = videoStride * videoSliceHeight;
        if (yuvFrame == null) {
            yuvFrame = new AVRawFrame(ySize * 3 / 2);
            yuvFrame.size = ySize * 3 / 2;
            yuvFrame.isVideo = true;
            yuvFrame.stride = pixelFormat == 3 ? new int[]{videoStride, videoStride}
                    : new int[]{videoStride, videoStride / 2, videoStride / 2};
        }
        byte[] yuv = yuvFrame.buffer.array();
        for (int y = 0; y < videoHeight; y++) {
            // Nearest source row is y*height/videoHeight, and rows are taken as width*4 packed
            // bytes. Scaling 1280x720 to 640x360, y=10 maps to row 20 at byte 102400.
            int srcRow = (y * height / videoHeight) * width * 4;
            for (int x = 0; x < videoWidth; x++) {
                int s = srcRow + (x * width / videoWidth) * 4;
                int r = rgba.get(s) & 0xff;
                int g = rgba.get(s + 1) & 0xff;
                int b = rgba.get(s + 2) & 0xff;
                // The coefficients are scaled by 256, and +128 rounds before the shift. White
                // gives ((220*255+128)>>8)+16 = 235; black gives 16.
                yuv[y * videoStride + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                // Chroma comes from the top-left pixel of each 2x2 block, not from an average.
                if ((x & 1) == 0 && (y & 1) == 0) {
                    // For gray (r=g=b), both coefficient rows sum to zero, so U and V are 128.
                    byte u = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    byte v = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    if (pixelFormat == 3) {
                        // In NV12, each chroma row serves two picture rows and is videoStride
                        // bytes of U,V pairs; x is even here, so i and i+1 form one pair.
                        int i = ySize + (y / 2) * videoStride + x;
                        yuv[i] = u;
                        yuv[i + 1] = v;
                    } else {
                        // In I420, U starts at ySize and V at ySize+ySize/4, with rows of
                        // stride/2; for 640x480 that is 307200 and 384000.
                        int i = (y / 2) * (videoStride / 2) + x / 2;
                        yuv[ySize + i] = u;
                        yuv[ySize + ySize / 4 + i] = v;
                    }
                }
            }
        }
        // Position 0 is needed because the subclass reads from the buffer's position.
        yuvFrame.buffer.rewind();
        yuvFrame.pts = pts;
        // The thumbnail comes from the source picture at its own size, not the scaled YUV.
        saveThumbnail(rgba, width, height, pts);
        // This re-enters a synchronized method on the same thread; Java monitors are reentrant, so
        // it does not block.
        return videoEncode(yuvFrame);
    }

    /**
     * Flushes the encoders and the output, closes both encoders and destroys the output. Does
     * nothing when not open.
     */
    public synchronized void close() {
        if (!opened) {
            return;
        }
        // Cleared first, so if a later step throws, the encoder still counts as closed and a
        // second close returns at once.
        opened = false;
        // The subclass flushes before the formatter, so packets it holds back reach the output
        // before the output is finished.
        flushEncoder();
        videoFormatter.flush();
        closeVideoEncoder();
        closeAudioEncoder();
        videoFormatter.destroy();
    }

    private boolean checked(boolean ok) {
        // Every failed call reports Recording_WriteFailed again; repeats are not filtered.
        if (!ok && callback != null) {
            callback.onEncoderError(MagicErrCode.Recording_WriteFailed);
        }
        return ok;
    }

    private void saveThumbnail(ByteBuffer rgba, int width, int height, long pts) {
        // A thumbnail is skipped with no path or callback, or within 30 s of the last one. After
        // one at 0, pts 29000000 is skipped and 30000000 saves.
        if (thumbnailPath == null || thumnailCallback == null
                || (lastThumbnailUs >= 0 && pts - lastThumbnailUs < THUMBNAIL_INTERVAL_US)) {
            return;
        }
        // Recorded before writing, so a failed save also waits a full interval before the next
        // try.
        lastThumbnailUs = pts;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(thumbnailPath)) {
            // copyPixelsFromBuffer reads from the position, which the per-pixel reads never moved;
            // the rgba buffer must hold width*height*4 bytes.
            rgba.rewind();
            bitmap.copyPixelsFromBuffer(rgba);
            // Each save overwrites the same file at JPEG quality 80.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        } catch (IOException e) {
            log.e("failed to save thumbnail %s: %s", thumbnailPath, e);
            return;
        } finally {
            // Frees the bitmap's pixels on success and on failure.
            bitmap.recycle();
        }
        // Reached only when the write succeeded.
        thumnailCallback.notifyThumnailSaved(thumbnailPath);
    }
}
