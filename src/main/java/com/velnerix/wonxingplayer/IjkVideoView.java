/*
 * Plays one path with ijkplayer and shows it on a child render view, a SurfaceView unless a
 * subclass asks for a TextureView. The render view hands its surface to bindSurface, which keeps
 * it and gives it to any current player, so the surface and the player may come in either order.
 * setVideoPath drops the old player and builds a new one whose internal listeners update the
 * state, toggle the buffering indicator and then call the caller's listeners. Two states are kept:
 * mCurrentState follows the player, and mTargetState records what the caller last asked for. This
 * lets a start() made while preparing run from onPrepared, and every control call first checks
 * isInPlaybackState.
 */
package com.velnerix.wonxingplayer;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import java.io.IOException;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * 播放视图：用 ijkplayer 播放一个地址，画面画在 SurfaceView（或 TextureView）上。
 * start() 可在准备好之前调用，准备好后开始播放。
 */
public class IjkVideoView extends FrameLayout {
    /**
     * These are the values of mCurrentState and mTargetState. isInPlaybackState refuses player
     * calls in ERROR, IDLE and PREPARING, so PREPARED, PLAYING, PAUSED and COMPLETED are the
     * states in which the player is driven.
     */
    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_COMPLETED = 5;

    private String mPath;
    private IMediaPlayer mMediaPlayer;
    private Surface mSurface;
    private int mCurrentState = STATE_IDLE;
    /**
     * This is set by start() and pause() even when the player cannot act yet. release(false) keeps
     * it, so a wish made before or while preparing survives until onPrepared reads it.
     */
    private int mTargetState = STATE_IDLE;
    /**
     * Holds the last percent from the buffering callback. openVideo resets it to 0 for each new
     * player.
     */
    private int mBufferPercentage;
    private View mBufferingIndicator;

    private IMediaPlayer.OnPreparedListener mOnPreparedListener;
    private IMediaPlayer.OnCompletionListener mOnCompletionListener;
    private IMediaPlayer.OnErrorListener mOnErrorListener;
    private IMediaPlayer.OnInfoListener mOnInfoListener;

    /**
     * A view inflated from a layout always renders on a SurfaceView. Only subclasses, through the
     * protected constructor, can choose a TextureView.
     */
    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addRenderView(false);
    }

    protected IjkVideoView(Context context, boolean textureRender) {
        super(context);
        addRenderView(textureRender);
    }

    private void addRenderView(boolean texture) {
        if (texture) {
            TextureView view = new TextureView(getContext());
            view.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                public void onSurfaceTextureAvailable(SurfaceTexture st, int w, int h) {
                    bindSurface(new Surface(st));
                }

                public void onSurfaceTextureSizeChanged(SurfaceTexture st, int w, int h) {
                }

                // The player is detached before the Surface is released, and that Surface was made
                // here from the texture. Returning true lets the TextureView release the
                // SurfaceTexture itself.
                public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
                    Surface old = mSurface;
                    bindSurface(null);
                    if (old != null) {
                        old.release();
                    }
                    return true;
                }

                public void onSurfaceTextureUpdated(SurfaceTexture st) {
                }
            });
            addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        } else {
            SurfaceView view = new SurfaceView(getContext());
            view.getHolder().addCallback(new SurfaceHolder.Callback() {
                public void surfaceCreated(SurfaceHolder holder) {
                    bindSurface(holder.getSurface());
                }

                public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
                }

                // The SurfaceView's surface belongs to its holder, so it is only unbound here and
                // not released.
                public void surfaceDestroyed(SurfaceHolder holder) {
                    bindSurface(null);
                }
            });
            addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * The surface is stored even when no player exists yet, so that openVideo can attach it to the
     * next player. Passing null detaches it from the current player.
     */
    private void bindSurface(Surface surface) {
        mSurface = surface;
        if (mMediaPlayer != null) {
            mMediaPlayer.setSurface(surface);
        }
    }

    public void setVideoPath(String path) {
        mPath = path;
        openVideo();
    }

    private void openVideo() {
        // Passing false keeps the target state. For example, start() and then setVideoPath gives
        // target PLAYING, and the new player starts in onPrepared.
        release(false);
        // With a null path the view stays IDLE with no player, so every control call is ignored.
        if (mPath == null) {
            return;
        }
        mMediaPlayer = new IjkMediaPlayer();
        mMediaPlayer.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                mCurrentState = STATE_PREPARED;
                showBuffering(false);
                if (mOnPreparedListener != null) {
                    mOnPreparedListener.onPrepared(mp);
                }
                // This replays a start() that came while the player was still preparing. A pause()
                // made in that time sets the target to PAUSED, so the player is not started.
                if (mTargetState == STATE_PLAYING) {
                    start();
                }
            }
        });
        mMediaPlayer.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer mp) {
                // COMPLETED still passes isInPlaybackState, so seekTo and start still reach the
                // player after the end.
                mCurrentState = mTargetState = STATE_COMPLETED;
                if (mOnCompletionListener != null) {
                    mOnCompletionListener.onCompletion(mp);
                }
            }
        });
        mMediaPlayer.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                // The target is cleared as well, so a pending start is dropped. The result is true
                // only when the caller's listener exists and reports the error as handled.
                mCurrentState = mTargetState = STATE_ERROR;
                showBuffering(false);
                return mOnErrorListener != null && mOnErrorListener.onError(mp, what, extra);
            }
        });
        mMediaPlayer.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(IMediaPlayer mp, int what, int extra) {
                // Only buffering start and end toggle the indicator. Every info code, these two
                // included, is still passed on to the caller's listener.
                if (what == IMediaPlayer.MEDIA_INFO_BUFFERING_START || what == IMediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    showBuffering(what == IMediaPlayer.MEDIA_INFO_BUFFERING_START);
                }
                return mOnInfoListener != null && mOnInfoListener.onInfo(mp, what, extra);
            }
        });
        mMediaPlayer.setOnBufferingUpdateListener(new IMediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(IMediaPlayer mp, int percent) {
                mBufferPercentage = percent;
            }
        });
        mBufferPercentage = 0;
        // The surface may still be null here if the render view has none yet. bindSurface attaches
        // it when it arrives.
        mMediaPlayer.setSurface(mSurface);
        try {
            mMediaPlayer.setDataSource(mPath);
            mMediaPlayer.prepareAsync();
            // PREPARING is set only after prepareAsync returns. If setDataSource throws, the state
            // goes straight to ERROR.
            mCurrentState = STATE_PREPARING;
            showBuffering(true);
        } catch (IOException e) {
            // The player stays assigned, but ERROR keeps isInPlaybackState false. The caller's
            // listener gets MEDIA_ERROR_UNKNOWN with MEDIA_ERROR_IO as the extra code, and its
            // result is ignored.
            mCurrentState = mTargetState = STATE_ERROR;
            if (mOnErrorListener != null) {
                mOnErrorListener.onError(mMediaPlayer, IMediaPlayer.MEDIA_ERROR_UNKNOWN, IMediaPlayer.MEDIA_ERROR_IO);
            }
        }
    }

    private void showBuffering(boolean show) {
        if (mBufferingIndicator != null) {
            // GONE takes the indicator out of layout rather than leaving a blank space. With no
            // indicator set, this does nothing.
            mBufferingIndicator.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    private boolean isInPlaybackState() {
        return mMediaPlayer != null && mCurrentState != STATE_ERROR && mCurrentState != STATE_IDLE
                && mCurrentState != STATE_PREPARING;
    }

    public void start() {
        if (isInPlaybackState()) {
            mMediaPlayer.start();
            mCurrentState = STATE_PLAYING;
        }
        // The target is recorded whether or not the player could start, so a call made while
        // preparing takes effect in onPrepared.
        mTargetState = STATE_PLAYING;
    }

    public void pause() {
        // The player is paused only while it is actually playing. In every case the PAUSED target
        // cancels a pending start.
        if (isInPlaybackState() && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            mCurrentState = STATE_PAUSED;
        }
        mTargetState = STATE_PAUSED;
    }

    public boolean isPlaying() {
        return isInPlaybackState() && mMediaPlayer.isPlaying();
    }

    public boolean isPaused() {
        // Reads only the tracked state and never asks the player, so it is false after release or
        // an error.
        return mCurrentState == STATE_PAUSED;
    }

    public void seekTo(int msec) {
        if (isInPlaybackState()) {
            mMediaPlayer.seekTo(msec);
        }
    }

    public int getDuration() {
        // Returns -1 outside a playback state. Otherwise the player's long millisecond value is
        // cast to int.
        return isInPlaybackState() ? (int) mMediaPlayer.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return isInPlaybackState() ? (int) mMediaPlayer.getCurrentPosition() : 0;
    }

    public int getBufferPercentage() {
        // Reports the last percent for the current player, and 0 once it is released.
        return mMediaPlayer != null ? mBufferPercentage : 0;
    }

    public void stopPlayback() {
        // The target is cleared too, so a start() made earlier is not replayed by a later prepare.
        release(true);
    }

    /** Frees the player; clearTargetState also forgets a pending start(). */
    public void release(boolean clearTargetState) {
        // The state is reset to IDLE even when there was no player, which makes the view inert
        // until the next setVideoPath.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mCurrentState = STATE_IDLE;
        if (clearTargetState) {
            mTargetState = STATE_IDLE;
        }
    }

    public void setMediaBufferingIndicator(View view) {
        mBufferingIndicator = view;
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener l) {
        // These listeners are read when each callback fires, so they may be set before or after
        // setVideoPath.
        mOnPreparedListener = l;
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener l) {
        mOnCompletionListener = l;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener l) {
        mOnErrorListener = l;
    }

    public void setOnInfoListener(IMediaPlayer.OnInfoListener l) {
        mOnInfoListener = l;
    }
}
