/*
 * Stand-in for the Vorbis recorder of the xiph vorbis Android library (not available; no encoder,
 * no microphone here). Frames in: while recording, sampleRate frames a second pass (by
 * SystemClock). Bytes out: stop() writes the file as one line,
 * "vorbis-standin rate=R channels=C pcm_bytes=N" (16-bit PCM), which VorbisPlayer plays back for
 * as long as the PCM lasts. Status goes to the handler: 1 started, 2 stopping, 0 finished, -2 the
 * file could not be written.
 */
package org.xiph.vorbis.recorder;

import android.os.Handler;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class VorbisRecorder {
    public static final int START_ENCODING = 1;
    public static final int STOP_ENCODING = 2;
    public static final int FINISHED_SUCCESSFULLY = 0;
    public static final int FAILED_FOR_UNKNOWN_REASON = -2;

    private final File mFile;
    private final Handler mHandler;
    private boolean mRecording;
    private long mSampleRate, mChannels, mStartedAt;

    public VorbisRecorder(File fileToSaveTo, Handler handler) {
        mFile = fileToSaveTo;
        mHandler = handler;
    }

    public synchronized void start(long sampleRate, long numberOfChannels, long bitrate) {
        if (mRecording) {
            return;
        }
        mSampleRate = sampleRate;
        mChannels = numberOfChannels;
        mStartedAt = SystemClock.elapsedRealtime();
        mRecording = true;
        mHandler.sendEmptyMessage(START_ENCODING);
    }

    public synchronized void stop() {
        if (!mRecording) {
            return;
        }
        mRecording = false;
        mHandler.sendEmptyMessage(STOP_ENCODING);
        long frames = (SystemClock.elapsedRealtime() - mStartedAt) * mSampleRate / 1000;
        String line = "vorbis-standin rate=" + mSampleRate + " channels=" + mChannels + " pcm_bytes=" + frames * mChannels * 2 + "\n";
        try {
            FileOutputStream out = new FileOutputStream(mFile);
            try {
                out.write(line.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            mHandler.sendEmptyMessage(FINISHED_SUCCESSFULLY);
        } catch (IOException e) {
            mHandler.sendEmptyMessage(FAILED_FOR_UNKNOWN_REASON);
        }
    }

    public synchronized boolean isRecording() {
        return mRecording;
    }

    public synchronized boolean isStopped() {
        return !mRecording;
    }
}
