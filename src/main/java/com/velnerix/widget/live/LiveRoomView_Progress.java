/*
 * Builds a playback bar from view_liveroom_progress: a play-state button, a SeekBar and an
 * elapsed/total time label. initInfo or setPlayInfo stores the total length in duration, and
 * setProgress later reuses it for the label while moving the bar and its buffered part. Seek and
 * click listeners go straight to the child views.
 */
package com.velnerix.widget.live;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velnerix.huangfeng.R;

public class LiveRoomView_Progress extends FrameLayout{
	private static final String TAG="LiveStudioView_Info";

	private ImageView iv_player_state;  					// 播放状态按钮
	private SeekBar seekBar;					// 播放进度条
	private TextView tv_live_progress;					// 播放具体时间
	private int max;
	private long duration;
	
	public LiveRoomView_Progress(Context context) {
		super(context);
		init();
	}
	public LiveRoomView_Progress(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	public LiveRoomView_Progress(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public LiveRoomView_Progress(Context context, AttributeSet attrs,
			int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}
	
	private void init(){
		// Inflated with no parent and then added as the only child; assignViews must follow, or
		// every later call hits null fields.
		addView(View.inflate(getContext(), R.layout.view_liveroom_progress, null));
		assignViews();
	}
	protected void assignViews() {
		iv_player_state=(ImageView) findViewById(R.id.iv_player_state);
		seekBar=(SeekBar) findViewById(R.id.sb);
		tv_live_progress=(TextView) findViewById(R.id.tv_live_progress);
	}
	
	public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
		seekBar.setOnSeekBarChangeListener(listener);
	}
	public void setPlayStateOnClickListener(OnClickListener listenr){
		iv_player_state.setOnClickListener(listenr);
	}
	public void setEnable(boolean enable){
		seekBar.setEnabled(enable);
	}
	public void setPlayInfo(int current,int duration){
		this.duration=duration;
		tv_live_progress.setText(formatTime(current)+"/"+formatTime(duration));
	}
	public void initInfo(long duration){
		this.duration=duration;
		tv_live_progress.setText(formatTime(0)+"/"+formatTime((int) duration));
	}
	public void setMax(int max){
		this.max=max;
		seekBar.setMax(max);
	}
	/**
	 * Secondary progress scales bufferPercentage to the bar's max: max 1000 and 45 percent give
	 * 450. The total in the label reads 00:00 until initInfo or setPlayInfo has stored a duration.
	 */
	public void setProgress(int progress,int bufferPercentage){
		seekBar.setProgress(progress);
		setPlayInfo(progress, (int) duration);
		int secondaryProgress=(seekBar.getMax()*bufferPercentage)/100;
		seekBar.setSecondaryProgress(secondaryProgress);
	}
	/**
	 * Selected is the inverse of isPlayer: the button is selected only while not playing.
	 */
	public void setPlayState(boolean isPlayer){
		iv_player_state.setSelected(!isPlayer);
	}
	/**
	 * Example: 3725000 ms gives 3725 s, 62 min and 1 h, then 02 min and 05 s remain, so 01:02:05;
	 * 65000 ms has no hour part and gives 01:05.
	 */
	private String formatTime(int timeMs) {
		int secondTime = timeMs / 1000;
		int minuteTime = secondTime / 60;
		int hourTime = minuteTime / 60;
		secondTime = secondTime % 60;
		minuteTime = minuteTime % 60;
		if (hourTime > 0) {
			return String.format("%02d:%02d:%02d", hourTime,minuteTime,secondTime);
		} else {
			return String.format("%02d:%02d", minuteTime,secondTime);
		}
	}
	public ImageView getIv_player_state() {
		return iv_player_state;
	}
	public void setIv_player_state(ImageView iv_player_state) {
		this.iv_player_state = iv_player_state;
	}
	
}
