/*
 * Stand-in for the Vorbis player of the xiph vorbis Android library (not available; no decoder,
 * no speaker here). start() reads the URL on a worker thread; a file written by the stand-in
 * VorbisRecorder ("vorbis-standin rate=R channels=C pcm_bytes=N") "plays" for as long as its PCM
 * lasts (by the handler's clock). The handler gets 46316 when playing starts, 46314 when it ends
 * or is stopped, 46315 when the URL can't be read or isn't such a file.
 */
package org.xiph.vorbis.player;

import android.os.Handler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VorbisPlayer {
    public static final int PLAYING_FINISHED = 46314;
    public static final int PLAYING_FAILED = 46315;
    public static final int PLAYING_STARTED = 46316;

    private static final Pattern HEADER = Pattern.compile("vorbis-standin rate=(\\d+) channels=(\\d+) pcm_bytes=(\\d+)");

    private final URL mUrl;
    private final Handler mHandler;
    private volatile boolean mPlaying, mStopped = true;
    private final Runnable mEnd = new Runnable() {
        @Override
        public void run() {
            synchronized (VorbisPlayer.this) {
                mPlaying = false;
                mStopped = true;
            }
            mHandler.sendEmptyMessage(PLAYING_FINISHED);
        }
    };

    public VorbisPlayer(URL url, Handler handler) {
        mUrl = url;
        mHandler = handler;
    }

    public synchronized void start() {
        if (!mStopped) {
            return;
        }
        mStopped = false;
        new Thread("vorbis-standin-player") {
            @Override
            public void run() {
                long durationMs;
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(mUrl.openStream(), "UTF-8"));
                    Matcher m;
                    try {
                        String line = in.readLine();
                        m = HEADER.matcher(line == null ? "" : line);
                    } finally {
                        in.close();
                    }
                    if (!m.matches() || Long.parseLong(m.group(1)) <= 0 || Long.parseLong(m.group(2)) <= 0) {
                        throw new IOException("not a recording: " + mUrl);
                    }
                    durationMs = Long.parseLong(m.group(3)) * 1000 / (Long.parseLong(m.group(1)) * Long.parseLong(m.group(2)) * 2);
                } catch (IOException | RuntimeException e) {
                    mStopped = true;
                    mHandler.sendEmptyMessage(PLAYING_FAILED);
                    return;
                }
                synchronized (VorbisPlayer.this) {
                    if (mStopped) {
                        return;
                    }
                    mPlaying = true;
                    mHandler.sendEmptyMessage(PLAYING_STARTED);
                    mHandler.postDelayed(mEnd, durationMs);
                }
            }
        }.start();
    }

    /** Ends playing now: the pending end is answered at once. */
    public synchronized void stop() {
        if (mStopped) {
            return;
        }
        boolean wasPlaying = mPlaying;
        mStopped = true;
        mPlaying = false;
        if (wasPlaying) {
            mHandler.removeCallbacks(mEnd);
            mHandler.sendEmptyMessage(PLAYING_FINISHED);
        }
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    public boolean isStopped() {
        return mStopped;
    }
}
