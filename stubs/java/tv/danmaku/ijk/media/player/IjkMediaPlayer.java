/*
 * Stand-in for ijkplayer (not available): a player that "plays" a URL without decoding it.
 * prepareAsync reads the resource on a worker thread (http(s), file:// or a path; an unreadable
 * one answers onError) and takes the duration from its MP4 box mvhd; other
 * schemes (rtmp, ...) count as live streams with no duration. Then onPrepared; start/pause/seekTo
 * move a position that advances with SystemClock, and a VOD reaching its duration answers
 * onCompletion. Callbacks run on the thread that made the player (or the main thread).
 */
package tv.danmaku.ijk.media.player;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;

public class IjkMediaPlayer implements IMediaPlayer {
    private final Handler mHandler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    private String mPath;
    private int mGeneration;
    private boolean mPrepared, mPlaying;
    private long mDuration, mPosAt, mStartedAt;
    private OnPreparedListener mOnPrepared;
    private OnCompletionListener mOnCompletion;
    private OnErrorListener mOnError;
    /**
     * Stored but never called, so no buffering start or end is reported, unlike ijkplayer, which
     * sends onInfo events.
     */
    private OnInfoListener mOnInfo;
    private OnBufferingUpdateListener mOnBuffering;

    private final Runnable mComplete = new Runnable() {
        @Override
        public void run() {
            mPosAt = mDuration;
            mPlaying = false;
            if (mOnCompletion != null) {
                mOnCompletion.onCompletion(IjkMediaPlayer.this);
            }
        }
    };

    /** Nothing native to load. */
    public static void loadLibrariesOnce(IjkLibLoader libLoader) {
    }

    /**
     * Does nothing here; ijkplayer starts native profiling for the named library.
     */
    public static void native_profileBegin(String libName) {
    }

    @Override
    public void setDataSource(String path) {
        mPath = path;
    }

    /**
     * Ignores the surface, so no frames are drawn; ijkplayer renders video onto it.
     */
    @Override
    public void setSurface(Surface surface) {
    }

    @Override
    public void prepareAsync() {
        final int generation = ++mGeneration;
        final String path = mPath;
        new Thread("ijk-standin-prepare") {
            @Override
            public void run() {
                IOException error = null;
                try {
                    probe(path);
                } catch (IOException e) {
                    error = e;
                }
                final IOException failure = error;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (generation != mGeneration) {
                            return;
                        }
                        if (failure != null) {
                            if (mOnError != null) {
                                mOnError.onError(IjkMediaPlayer.this, MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_IO);
                            }
                            return;
                        }
                        mPrepared = true;
                        // Reports full buffering at once after reading the whole resource, while
                        // ijkplayer streams and reports buffering as it goes.
                        if (mOnBuffering != null) {
                            mOnBuffering.onBufferingUpdate(IjkMediaPlayer.this, 100);
                        }
                        if (mOnPrepared != null) {
                            mOnPrepared.onPrepared(IjkMediaPlayer.this);
                        }
                    }
                });
            }
        }.start();
    }

    private void probe(String path) throws IOException {
        if (path == null) {
            throw new IOException("no data source");
        }
        InputStream in;
        if (path.startsWith("http://") || path.startsWith("https://")) {
            HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            if (conn.getResponseCode() / 100 != 2) {
                throw new IOException("HTTP " + conn.getResponseCode() + " for " + path);
            }
            in = conn.getInputStream();
        } else if (path.startsWith("file://") || path.startsWith("/")) {
            in = new FileInputStream(Uri.parse(path).getPath());
        } else {
            return; // a live stream
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        } finally {
            in.close();
        }
        parseBoxes(ByteBuffer.wrap(out.toByteArray()), 0, out.size());
    }

    /** Walks MP4 boxes, going into moov and trak, for the movie duration and the first video size. */
    private void parseBoxes(ByteBuffer b, int start, int end) {
        for (int pos = start; pos + 8 <= end; ) {
            long size = b.getInt(pos) & 0xffffffffL;
            String type = new String(new byte[]{b.get(pos + 4), b.get(pos + 5), b.get(pos + 6), b.get(pos + 7)});
            int header = 8;
            if (size == 1 && pos + 16 <= end) {
                size = b.getLong(pos + 8);
                header = 16;
            } else if (size == 0) {
                size = end - pos;
            }
            if (size < header || pos + size > end) {
                return;
            }
            int body = pos + header, boxEnd = (int) (pos + size);
            if (type.equals("moov") || type.equals("trak")) {
                parseBoxes(b, body, boxEnd);
            } else if (type.equals("mvhd")) {
                boolean v1 = b.get(body) == 1;
                long timescale = b.getInt(body + (v1 ? 20 : 12)) & 0xffffffffL;
                long duration = v1 ? b.getLong(body + 24) : b.getInt(body + 16) & 0xffffffffL;
                if (timescale > 0) {
                    mDuration = duration * 1000 / timescale;
                }
            }
            pos = boxEnd;
        }
    }

    @Override
    public void start() {
        if (mPrepared && !mPlaying) {
            mPlaying = true;
            mStartedAt = SystemClock.uptimeMillis();
            scheduleCompletion();
        }
    }

    @Override
    public void pause() {
        if (mPlaying) {
            mPosAt = getCurrentPosition();
            mPlaying = false;
            mHandler.removeCallbacks(mComplete);
        }
    }

    @Override
    public void stop() {
        pause();
        mPrepared = false;
    }

    @Override
    public void seekTo(long msec) {
        mPosAt = Math.max(0, mDuration > 0 ? Math.min(msec, mDuration) : msec);
        mStartedAt = SystemClock.uptimeMillis();
        if (mPlaying) {
            scheduleCompletion();
        }
    }

    private void scheduleCompletion() {
        mHandler.removeCallbacks(mComplete);
        if (mDuration > 0) {
            mHandler.postDelayed(mComplete, mDuration - mPosAt);
        }
    }

    @Override
    public boolean isPlaying() {
        return mPlaying;
    }

    @Override
    public long getDuration() {
        return mDuration;
    }

    @Override
    public long getCurrentPosition() {
        long pos = mPlaying ? mPosAt + SystemClock.uptimeMillis() - mStartedAt : mPosAt;
        return mDuration > 0 ? Math.min(pos, mDuration) : pos;
    }

    @Override
    public void reset() {
        stop();
        mGeneration++;
        mPath = null;
        mDuration = mPosAt = 0;
    }

    @Override
    public void release() {
        reset();
        mHandler.removeCallbacksAndMessages(null);
        mOnPrepared = null;
        mOnCompletion = null;
        mOnError = null;
        mOnInfo = null;
        mOnBuffering = null;
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPrepared = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletion = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        mOnError = listener;
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        mOnInfo = listener;
    }

    @Override
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        mOnBuffering = listener;
    }
}
