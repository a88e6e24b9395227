/*
 * Shows a round speaker button that opens and closes an options panel, and plays the current
 * speaker's audio from its URL through a VorbisPlayer. updateLiveAudioBean supplies the bean and
 * can stop playback, start it, or both. The player reports start, finish and failure through
 * playbackHandler, which updates the panel's play button. When a finish was not caused by the
 * play/pause button, the handler also notifies the manager callback with OnClick_Opt_PlayFinish.
 * Clicks on the round button and on the delete, more and play/pause buttons all come into this
 * view's onClick, which forwards them with an OnClick_* code. isStopPlayFromUser links the click
 * path to the handler, so a user pause is not reported as a finish.
 */
package com.velnerix.widget.live;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.velnerix.bean.LiveAudioBean;
import com.velnerix.huangfeng.R;
import com.velnerix.util.LogTools;
import com.velnerix.weiget.CircularButton;

import java.net.MalformedURLException;
import java.net.URL;

import org.xiph.vorbis.player.VorbisPlayer;

public class LiveStudioLayout_SpeakerEntrance extends FrameLayout implements View.OnClickListener {
    /**
     * These codes go out as the second argument of LiveViewManagerCallback.onClick; this class
     * never sends OnClick_OutSide.
     */
    public static final int OnClick_OutSide = 0;
    public static final int OnClick_Opt_Delete = 1;
    public static final int OnClick_Opt_More = 2;
    public static final int OnClick_Opt_PlayFinish = 3;




    private static final String TAG = "SpeakerEntrance";
    private CircularButton circular_speaker;
    private LiveAudioBean mLiveAudioBean;
    private LiveStudioLayerManager.LiveViewManagerCallback mLiveViewManagerCallback;
    //点击 播放/暂停 按钮、设置按钮 是不需要 触发onFinish回调的
    private boolean isStopPlayFromUser = false;
    /**
     * Controls whether the round button may open the panel; it is set only by
     * updateSpeakerEntranceState.
     */
    private boolean hasSpeaker = false;
    private int speakersCount = 0;
    private LiveStudioView_SpeakerOpt mLiveStudioView_SpeakerOpt;
    /**
     * Null means there is no player: startPlaying builds one when needed, and both stopPlaying and
     * the finish message set it back to null.
     */
    private VorbisPlayer vorbisPlayer;
    /**
     * A Handler built without a Looper binds to the thread that creates this view, so these UI
     * updates run on that thread.
     */
    private Handler playbackHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch(message.what) {
                //开始播放
                case 46316:
                    // The selected state marks the play button as playing; the finish case clears
                    // it again.
                    mLiveStudioView_SpeakerOpt.setPlayStateBtnSelecteState(true);
                    mLiveStudioView_SpeakerOpt.setEnabled(true);
                    logMessage("Starting to decode");
                    break;
                //播放完毕
                case 46314:
                    // A finish from a player that was already stopped and replaced by a started one
                    // belongs to the old player, so the current player and bean are left alone.
                    if (vorbisPlayer != null && !vorbisPlayer.isStopped()) {
                        logMessage("Ignoring finish of a replaced player");
                        break;
                    }
                    mLiveStudioView_SpeakerOpt.setPlayStateBtnSelecteState(false);
                    mLiveStudioView_SpeakerOpt.setEnabled(true);
                    // Dropping the finished player makes the next startPlaying build a new one
                    // from the current bean's URL.
                    vorbisPlayer = null;
                    //播放完毕后的回调
                    if (!isStopPlayFromUser) {
                        if (mLiveViewManagerCallback != null) {
                            // No view is passed; the bean is the one that is current when the
                            // finish arrives.
                            mLiveViewManagerCallback.onClick(null, LiveStudioLayout_SpeakerEntrance.OnClick_Opt_PlayFinish, mLiveAudioBean);
                        }
                        isStopPlayFromUser = false;
                    }
                    logMessage("The decoder finished successfully");
                    break;
                //播放失败
                case 46315:
                    // A failure is only logged; the play button keeps its state.
                    logMessage("The decoder failed to playback the file, check logs for more details");
                    break;
            }
        }
    };

    public LiveStudioLayout_SpeakerEntrance(Context context) {
        super(context);
        init();
    }

    public LiveStudioLayout_SpeakerEntrance(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LiveStudioLayout_SpeakerEntrance(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LiveStudioLayout_SpeakerEntrance(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        // The layout is inflated with no parent, so its root's XML layout_ attributes are dropped
        // and addView gives it FrameLayout default params.
        addView(inflate(getContext(), R.layout.layout_livestudio_speaker_entrance, null));
        //请在addView 后 调用,因为该方法会去findViewById
        assignViews();
    }

    /**
     * All four buttons, including those inside the options panel, report to this view's onClick,
     * which tells them apart by id.
     */
    protected void assignViews() {
        circular_speaker = (CircularButton) findViewById(R.id.circular_speaker);
        mLiveStudioView_SpeakerOpt = (LiveStudioView_SpeakerOpt) findViewById(R.id.container_opt);

        circular_speaker.setOnClickListener(this);
        mLiveStudioView_SpeakerOpt.setPlayStateBtnOnclickListener(this);
        mLiveStudioView_SpeakerOpt.setDeleteBtnOnclickListener(this);
        mLiveStudioView_SpeakerOpt.setOptMoreBtn(R.drawable.ic_livestudio_speaker_tolist, this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.circular_speaker:
                // Without a speaker the round button does nothing; with one, it toggles the panel
                // between VISIBLE and GONE.
                if (hasSpeaker) {
                    if (mLiveStudioView_SpeakerOpt.getVisibility() == View.VISIBLE) {
                        mLiveStudioView_SpeakerOpt.setVisibility(View.GONE);
                    } else {
                        mLiveStudioView_SpeakerOpt.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case R.id.circular_speaker_opt_more:
                if (mLiveViewManagerCallback != null) {
                    // The more button sends no bean.
                    mLiveViewManagerCallback.onClick(v, OnClick_Opt_More, null);
                }
                break;
            case R.id.circular_speaker_delete:
                if (mLiveViewManagerCallback != null) {
                    mLiveViewManagerCallback.onClick(v, OnClick_Opt_Delete, mLiveAudioBean);
                }
                break;
            case R.id.circular_speaker_play_state:
                mLiveStudioView_SpeakerOpt.setEnabled(true);
                // A player that exists and is not stopped makes this press a pause; otherwise
                // playback starts or restarts.
                if (vorbisPlayer != null && !vorbisPlayer.isStopped()) {
                    // The flag is set before stopping so the finish message that follows is not
                    // reported as the end of the audio.
                    isStopPlayFromUser = true;
                    stopPlaying();
                } else {
                    startPlaying();
                }
                break;
        }
    }


    /**
     * Replaces the bean and refreshes the panel. With both flags true and audio playing, the old
     * player is stopped and cleared, so startPlaying then builds a new player from the new bean's
     * URL.
     */
    public void updateLiveAudioBean(LiveAudioBean liveAudioBean, boolean isStopPlay, boolean isStartPlay, int speakersCount) {
        mLiveAudioBean = liveAudioBean;
        if (mLiveStudioView_SpeakerOpt != null) {
            mLiveStudioView_SpeakerOpt.updateUserInfo(mLiveAudioBean.author.nickname, mLiveAudioBean.author.photo);
            updateSpeakerEntranceState(true, speakersCount);
            // The button shows "not playing" until the player's start message selects it again.
            mLiveStudioView_SpeakerOpt.setPlayStateBtnSelecteState(false);
            if (isStopPlay) {
                stopPlaying();
            }
            if (isStartPlay) {
                startPlaying();
            }
        }
    }

    public LiveAudioBean getLiveAudioBean() {
        return mLiveAudioBean;
    }

    /**
     * The button's colour and icon follow hasSpeaker. The tip shows only for two or more speakers:
     * a count of 2 shows it, while 1 or 0 hides it.
     */
    public void updateSpeakerEntranceState(boolean hasSpeaker,int speakersCount) {
        this.hasSpeaker = hasSpeaker;
        this.speakersCount = speakersCount;
        if (hasSpeaker) {
            circular_speaker.setButtonColor(getResources().getColor(R.color.speaker_progressbar_circle_bg));
            circular_speaker.setImageDrawable(getResources().getDrawable(R.drawable.ic_speaker_colour_small));
        } else {
            circular_speaker.setButtonColor(getResources().getColor(R.color.main_color_black_b4c));
            circular_speaker.setImageDrawable(getResources().getDrawable(R.drawable.ic_speaker_white));
        }
        if (speakersCount >= 2) {
            mLiveStudioView_SpeakerOpt.setTipVis(true);
        } else {
            mLiveStudioView_SpeakerOpt.setTipVis(false);
        }
    }

    public void setSpeakerOptVisible(boolean isVisible) {
        mLiveStudioView_SpeakerOpt.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Does nothing while a player is running. A stopped player that is still referenced is started
     * again as it is; only when there is no player is a new one built from mLiveAudioBean.audio.
     */
    public void startPlaying() {
        if (vorbisPlayer == null || vorbisPlayer.isStopped()) {
            if(vorbisPlayer == null) {
                try {
                    vorbisPlayer = new VorbisPlayer(new URL(mLiveAudioBean.audio), playbackHandler);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    return;
                }
            }
            // Clears any earlier pause mark so that the finish of this run is reported.
            isStopPlayFromUser = false;
            vorbisPlayer.start();
        }
    }

    public void stopPlaying() {
        if (vorbisPlayer != null && !vorbisPlayer.isStopped()) {
            // The reference is cleared after stopping, so this player's later finish message
            // passes the handler's guard and resets the button.
            vorbisPlayer.stop();
            vorbisPlayer = null;
        }
    }

    private void logMessage(String msg) {
        // Every player message is logged at error level under TAG.
        LogTools.e(TAG, "msg:" + msg);
    }

    public void setLiveViewManagerCallback(LiveStudioLayerManager.LiveViewManagerCallback mLiveViewManagerCallback) {
        this.mLiveViewManagerCallback = mLiveViewManagerCallback;
    }
}
