/*
 * Builds a short video by feeding raw video frames to an SREncoder and mixing in already-encoded
 * audio samples read from a file by a MediaExtractor. The audio path must be set with
 * setAudioFilePath or setAudioResource before init, because init checks the audio source first and
 * opens the encoder with or without audio based on that result. Each appendVideoFrame call moves
 * the video clock forward one frame step. It then passes on every pending audio sample timed
 * earlier than that clock, so audio is sent up to the current video timestamp but not past it.
 * finish closes the encoder and releases the extractor.
 */
package com.velnerix.magicsdk.core.encoder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.velnerix.magicsdk.core.util.FileUtil;
import com.velnerix.magicsdk.core.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

@SuppressLint("NewApi")
public class TrailerRecorder {
    private Log log = Log.getLog("TrailerRecorder", 3);

    private Context context = null;
    private String trailerPath = null;
    /**
     * Null until init creates it, so every other public method except the audio setters needs init
     * to have run first.
     */
    private SREncoder encoder = null;

    private int mVideoBitrate;
    private int mAudioBitrate;
    private int mFps;

    /**
     * These stay -1 until init and are copied into every video frame's width, height, stride and
     * slice height.
     */
    private int videoWidth = -1;
    private int videoHeight = -1;
    /**
     * Incremented before each frame is sent, so at 18 fps the first video frame gets pts 55555,
     * the second 111110, and so on.
     */
    private long timestampGen = 0;
    // timestamp step added for every appended video frame
    private int timestampPace = 55555;

    private String audioFilePath;
    private boolean hasAudioSource;
    private MediaExtractor audioExtractor = null;
    private MediaFormat audioFormat = null;
    private ByteBuffer audioSample = null;
    /**
     * Byte count of the pending sample in audioSample. It stays -1 when no audio source is
     * prepared, and the extractor returns -1 at end of stream; either way appendVideoFrame stops
     * sending audio.
     */
    private int audioSampleSize = -1;

    // offset added to every audio sample timestamp
    private long audioSampleTime0 = timestampPace * 4;

    /**
     * This is the extractor time plus audioSampleTime0 (four frame steps, 222220 at 18 fps). It stays -1 until the
     * first sample is read.
     */
    private long audioSampleTimeUs = -1;

    /**
     * The extractor is created here even when no audio is ever set, and only finish releases it.
     */
    public TrailerRecorder(Context context) {
        this.context = context;
        this.audioExtractor = new MediaExtractor();
    }

    public void setAudioFilePath(String audioFilePath) {
        log.i("setAudioFilePath: " + audioFilePath);
        this.audioFilePath = audioFilePath;
    }

    public void setAudioResource(int sourceId, String targetName) {
        this.audioFilePath = FileUtil.restoreResource(context, sourceId, targetName);
        log.i("setAudioResource " + this.audioFilePath);
    }

    public void init(String trailerPath, int videoWidth, int videoHeight, int videoBitrate,
            int audioBitrate, int fps) {
        this.trailerPath = trailerPath;

        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.mVideoBitrate = videoBitrate;
        this.mAudioBitrate = audioBitrate;
        this.mFps = fps;
        // Frame step in microseconds, truncated by integer division: 18 fps gives 55555 and 30 fps
        // gives 33333. An fps of zero throws ArithmeticException.
        this.timestampPace = 1000000 / fps;
        this.audioSampleTime0 = timestampPace * 4;

        // This must run before encoder.open, because the open call and the audio setup below both
        // depend on its result.
        this.hasAudioSource = prepareAudioSource();

        log.i("trailer path: " + trailerPath + ", w:" + videoWidth + ", h:" + videoHeight);
        this.encoder = EncoderFactory.createEncoder(videoWidth, videoHeight, videoBitrate, audioBitrate,
                fps, 2, false, "high");

        // The third argument is true only when no audio source was prepared.
        boolean ret = encoder.open(trailerPath, null, !hasAudioSource, false, false);
        log.i("open encoder: " + ret);

        if (hasAudioSource) {
            // The extractor's samples go to the encoder with audio encoding switched off. Channel
            // count and sample rate are taken from audioFormat.
            encoder.setNoEncodeAudioFrame(true);

            encoder.setAudioChannelCount(audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
            encoder.setAudioSampleRate(audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE));
            encoder.checkAudioTrack();
        }
    }

    private boolean prepareAudioSource() {
        log.i("prepareAudioSource");

        try {
            // A null or empty path means no audio, so the encoder is opened for video only.
            if (this.audioFilePath != null && !this.audioFilePath.isEmpty()) {
                audioExtractor.setDataSource(this.audioFilePath);
                log.i("audioFilePath");
            } else {
                return false;
            }

            log.i("track count: " + audioExtractor.getTrackCount());
            // Each track whose MIME starts with "audio/" is selected. audioFormat ends up holding
            // the format of the last such track.
            for (int i = 0; i < audioExtractor.getTrackCount(); i++) {
                MediaFormat format = audioExtractor.getTrackFormat(i);
                log.i("=> " + format.getString(MediaFormat.KEY_MIME));

                if (format.getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
                    log.i("audio format: " + format);
                    audioFormat = format;
                    audioExtractor.selectTrack(i);
                }

            }

            if (audioFormat != null) {
                // One buffer, sized to the track's max input size when known, is reused for every
                // sample. The first sample is read here so appendVideoFrame always has one pending.
                audioSample = ByteBuffer.allocate(audioFormat.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)
                        ? audioFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) : 1024);
                prepareNextAudioFrame();

            } else {
                return false;
            }

        } catch (IOException e) {
            e.printStackTrace();
            // A failed setDataSource counts as having no audio, not as an error for init.
            return false;
        }

        return true;
    }

    /**
     * Reads the extractor's current sample into audioSample at offset 0, shifts its time by
     * audioSampleTime0, then advances. At 18 fps, a sample at extractor time 0 gets 222220. At end
     * of stream the size is -1 and getSampleTime gives -1, so the time becomes 222219 and the
     * method returns false.
     */
    private boolean prepareNextAudioFrame() {
        audioSampleSize = audioExtractor.readSampleData(audioSample, 0);
        audioSampleTimeUs = audioExtractor.getSampleTime() + audioSampleTime0;

        log.i("prepareNextAudioFrame, with size:" + audioSampleSize + " and time:" + audioSampleTimeUs);
        audioExtractor.advance();
        return audioSampleSize > 0;
    }

    /**
     * Worked order at 18 fps: frames 1 to 4 get pts 55555 to 222220. Because the check below is a
     * strict comparison, the first audio sample at 222220 is not sent until frame 5, whose pts is
     * 277775.
     */
    public void appendVideoFrame(byte[] data) {
        log.i("appendVideoFrame, size:" + data.length);
        timestampGen += timestampPace;

        while (audioSampleSize > 0 && timestampGen > audioSampleTimeUs) {
            SREncoder.AVRawFrame audio_frame = new SREncoder.AVRawFrame(1);
            // This wraps the backing array of the reused buffer. The next prepareNextAudioFrame
            // overwrites the same bytes, so audioEncode must be done with them before that call.
            audio_frame.buffer = ByteBuffer.wrap(audioSample.array());
            audio_frame.buffer.rewind();
            // The size comes from the sample that was read, not from the buffer's capacity.
            audio_frame.size = audioSampleSize;
            audio_frame.isVideo = false;
            audio_frame.pts = audioSampleTimeUs;

            encoder.audioEncode(audio_frame);

            prepareNextAudioFrame();
        }

        SREncoder.AVRawFrame frame = new SREncoder.AVRawFrame(1);
        frame.buffer = ByteBuffer.wrap(data);
        frame.buffer.rewind();
        frame.size = data.length;
        frame.isVideo = true;
        frame.pts = timestampGen;

        frame.width = this.videoWidth;
        frame.height = this.videoHeight;
        // One plane with its stride equal to the width, so data must hold tightly packed rows.
        frame.stride = new int[1];
        frame.stride[0] = this.videoWidth;
        frame.sliceHeight = this.videoHeight;
        frame.pix_fmt = 10;

        encoder.videoEncode(frame);
    }

    /**
     * Requires init to have run, because encoder is null before that.
     */
    public void finish() {
        encoder.close();
        audioExtractor.release();
    }
}
