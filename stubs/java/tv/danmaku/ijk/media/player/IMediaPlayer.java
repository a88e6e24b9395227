/*
 * Stand-in for ijkplayer (not available): the player interface and its listeners.
 */
package tv.danmaku.ijk.media.player;

import android.view.Surface;

import java.io.IOException;

/**
 * Declares only part of ijkplayer's IMediaPlayer, which also has methods such as setDisplay,
 * getVideoWidth and setLooping.
 */
public interface IMediaPlayer {
    int MEDIA_INFO_BUFFERING_START = 701;
    int MEDIA_INFO_BUFFERING_END = 702;
    int MEDIA_ERROR_UNKNOWN = 1;
    int MEDIA_ERROR_IO = -1004;

    void setDataSource(String path) throws IOException;

    void setSurface(Surface surface);

    void prepareAsync();

    void start();

    void pause();

    void stop();

    void seekTo(long msec);

    boolean isPlaying();

    long getDuration();

    long getCurrentPosition();

    void reset();

    void release();

    void setOnPreparedListener(OnPreparedListener listener);

    void setOnCompletionListener(OnCompletionListener listener);

    void setOnErrorListener(OnErrorListener listener);

    void setOnInfoListener(OnInfoListener listener);

    void setOnBufferingUpdateListener(OnBufferingUpdateListener listener);

    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }

    interface OnCompletionListener {
        void onCompletion(IMediaPlayer mp);
    }

    interface OnErrorListener {
        boolean onError(IMediaPlayer mp, int what, int extra);
    }

    interface OnInfoListener {
        boolean onInfo(IMediaPlayer mp, int what, int extra);
    }

    interface OnBufferingUpdateListener {
        void onBufferingUpdate(IMediaPlayer mp, int percent);
    }
}
