/*
 * Passes the player's prepared, completion, error and buffering-info events on to an attached
 * MicroMediaController, and reports to that controller that it can pause and seek both ways.
 * Events that arrive before a controller is set are dropped.
 */
package com.velnerix.widget.video;

import android.content.Context;
import android.view.View;

import com.velnerix.wonxingplayer.IjkVideoView;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * 列表内播放用的视频视图，由 MicroMediaController 控制：准备好、缓冲、结束、出错都交给它。
 */
public class VideoView extends IjkVideoView implements MicroMediaController.MediaPlayerControl {
    private MicroMediaController mController;

    public VideoView(Context context) {
        this(context, false);
    }

    /**
     * textureRender goes to IjkVideoView; VideoTextureView passes true.
     */
    protected VideoView(Context context, boolean textureRender) {
        super(context, textureRender);
        setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                if (mController != null) {
                    mController.onPrepare();
                }
            }
        });
        setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer mp) {
                if (mController != null) {
                    mController.onComplete();
                }
            }
        });
        setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                if (mController != null) {
                    mController.onError();
                }
                // Every error returns true once the controller has been told.
                return true;
            }
        });
        setOnInfoListener(new IMediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(IMediaPlayer mp, int what, int extra) {
                // Only buffering start and end change the progress bar; all info codes return
                // true.
                if (mController != null && what == IMediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    mController.showProgressBar();
                } else if (mController != null && what == IMediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    mController.hideProgressBar();
                }
                return true;
            }
        });
    }

    /** The controller lays itself over this view's parent (a RelativeLayout). */
    public void setMircroMediaController(MicroMediaController controller) {
        mController = controller;
        controller.setMediaPlayer(this);
        // Uses the parent if there is one at call time, so call this after the view is added to
        // its layout; otherwise the controller is anchored to this view.
        controller.setAnchorView(getParent() instanceof View ? (View) getParent() : this);
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public boolean toggleScreen() {
        // Returns false, which leaves screen toggling to other code.
        return false;
    }
}
