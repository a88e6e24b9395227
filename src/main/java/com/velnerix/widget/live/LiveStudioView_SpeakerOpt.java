/*
 * A speaker control row showing a portrait, a nickname, three round buttons (play state, delete
 * and more) and a tip marker. It keeps no state of its own: callers attach the click listeners and
 * push each button's look through the setters. Inflating and finding the views happens once in
 * init.
 */
package com.velnerix.widget.live;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.makeramen.RoundedImageView;
import com.velnerix.imageloader.core.ImageLoader;
import com.velnerix.huangfeng.R;
import com.velnerix.weiget.CircularButton;

public class LiveStudioView_SpeakerOpt extends LinearLayout {

    private RoundedImageView aivPortrait;
    private TextView tv_speaker_owner_nickname;
    private CircularButton circularSpeakerPlayState;
    private CircularButton circularSpeakerDelete;
    private CircularButton circularSpeakerOptMore;
    private RelativeLayout rlUserInfo;
    private View iv_tip;

    public LiveStudioView_SpeakerOpt(Context context) {
        super(context);
        init(context);
    }

    public LiveStudioView_SpeakerOpt(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LiveStudioView_SpeakerOpt(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LiveStudioView_SpeakerOpt(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context ctx) {
        addView(View.inflate(getContext(), R.layout.view_livestudio_speaker_opt, null));
        assignViews();
    }

    private void assignViews() {
        rlUserInfo = (RelativeLayout) findViewById(R.id.rl_user_info);
        aivPortrait = (RoundedImageView) findViewById(R.id.aiv_portrait);
        tv_speaker_owner_nickname = (TextView) findViewById(R.id.tv_speaker_owner_nickname);
        circularSpeakerPlayState = (CircularButton) findViewById(R.id.circular_speaker_play_state);
        circularSpeakerDelete = (CircularButton) findViewById(R.id.circular_speaker_delete);
        circularSpeakerOptMore = (CircularButton) findViewById(R.id.circular_speaker_opt_more);
        iv_tip = findViewById(R.id.iv_tip);
    }

    /**
     * false removes the tip from layout rather than just hiding it.
     */
    public void setTipVis(boolean vis) {
        iv_tip.setVisibility(vis ? VISIBLE : GONE);
    }

    /**
     * Loads the portrait asynchronously through ImageLoader while the nickname is set at once.
     */
    public void updateUserInfo(String nickName, String portraitsUrl) {
        ImageLoader.getInstance().displayImage(portraitsUrl, aivPortrait);
        tv_speaker_owner_nickname.setText(nickName);
    }

    /**
     * Replaces the more button's icon, from a drawable resource id, and its click handler in one
     * call, so each caller defines what the button shows and does.
     */
    public void setOptMoreBtn(int res, OnClickListener listener) {
        circularSpeakerOptMore.setImageDrawable(getResources().getDrawable(res));
        circularSpeakerOptMore.setOnClickListener(listener);
    }

    public void setPlayStateBtnOnclickListener(OnClickListener listener) {
        circularSpeakerPlayState.setOnClickListener(listener);
    }


    public void setDeleteBtnOnclickListener(OnClickListener listener) {
        circularSpeakerDelete.setOnClickListener(listener);
    }

    /**
     * The selected state changes only the button's look; whether it takes clicks is set separately
     * through setPlayStateBtnEnableState.
     */
    public void setPlayStateBtnSelecteState(boolean selected) {
        circularSpeakerPlayState.setSelected(selected);
    }


    /**
     * Disabling stops the play-state button from taking clicks; its selected state is left as it
     * was.
     */
    public void setPlayStateBtnEnableState(boolean enable) {
        circularSpeakerPlayState.setEnabled(enable);
    }
}
