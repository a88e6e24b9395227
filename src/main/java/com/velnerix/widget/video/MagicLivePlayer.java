/*
 * Plays either a recorded video or a live stream through an IjkVideoView, and lays scrolling
 * danmaku comments from a DanmakuView over the picture. setVideoBean chooses the mode from the
 * MediaBean. For recorded video, the comment list is fetched over HTTP and playback may start at
 * once. In live mode a websocket feeds online counts, comments, gifts and state changes such as
 * finish, offline and transcoding. Two Handlers created with the view share the timed work:
 * mHandler runs the progress tick, controller auto-hide, resizing and the danmaku sync loop, while
 * handler shows stream state and retries the player. Views are bound only in onFinishInflate, so
 * the public setters need inflation first, and release() tears down the socket, danmaku, player
 * and both message queues.
 */
package com.velnerix.widget.video;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.androidex.widget.asyncimage.AsyncImageView;
import com.google.gson.Gson;
import com.velnerix.base.UserCenter;
import com.velnerix.bean.DanmuListResponse;
import com.velnerix.bean.EmptyResponse;
import com.velnerix.bean.LiveDanMu;
import com.velnerix.bean.MediaBean;
import com.velnerix.magicsdk.core.Size;
import com.velnerix.bean.WSNotification;
import com.velnerix.bean.event.LoginResultEvent;
import com.velnerix.engine.DanMuEngine;
import com.velnerix.huangfeng.R;
import com.velnerix.manager.HttpManager;
import com.velnerix.network.OnRequestListener;
import com.velnerix.ui.PlayerAty;
import com.velnerix.util.AndroidUtils;
import com.velnerix.util.CommonUnity;
import com.velnerix.util.HFAndroidUtils;
import com.velnerix.util.LogTools;
import com.velnerix.util.PermissionUtils;
import com.velnerix.util.PrefrenceUtil;
import com.velnerix.util.TimeUtils;
import com.velnerix.websocket.MagicWebSocketConnectListener;
import com.velnerix.websocket.handshake.ServerHandshake;
import com.velnerix.weiget.CircularButton;
import com.velnerix.widget.LoadingView;
import com.velnerix.widget.WXEditText;
import com.velnerix.widget.danmu.HFDanmakuLoader;
import com.velnerix.widget.danmu.HFDanmakuParser;
import com.velnerix.widget.dialog.ConfirmDialog;
import com.velnerix.widget.dialog.SpeakerDialog;
import com.velnerix.widget.dialog.SpeakerDialog.SpeakerStatus;
import com.velnerix.widget.live.LiveRoomCircular_DanmuSwitch;
import com.velnerix.widget.live.LiveRoomCircular_DoGift;
import com.velnerix.widget.live.LiveRoomCircular_GoBack;
import com.velnerix.widget.live.LiveRoomCircular_ScreenLock;
import com.velnerix.widget.live.LiveRoomCircular_ToFullScreen;
import com.velnerix.widget.live.LiveRoomView_Progress;
import com.velnerix.widget.live.LiveStudioCircular_DoDanmu;
import com.velnerix.widget.live.LiveStudioCircular_DoShare;
import com.velnerix.widget.live.LiveStudioView_Info;
import com.velnerix.wonxingplayer.IjkVideoView;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import master.flame.danmaku.controller.DrawHandler;
import master.flame.danmaku.controller.IDanmakuView;
import master.flame.danmaku.danmaku.loader.ILoader;
import master.flame.danmaku.danmaku.loader.IllegalDataException;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.DanmakuTimer;
import master.flame.danmaku.danmaku.model.IDanmakus;
import master.flame.danmaku.danmaku.model.IDisplayer;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.danmaku.model.android.Danmakus;
import master.flame.danmaku.danmaku.model.android.SpannedCacheStuffer;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;
import master.flame.danmaku.danmaku.parser.IDataSource;
import master.flame.danmaku.ui.widget.DanmakuView;

import org.json.JSONException;
import org.json.JSONObject;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkLibLoader;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * 自定义控件，麦播视频，和直播播放器，
 * 1.默认点击，播放，全屏
 * 2.全屏之后带有弹幕
 * 3.接受发送弹幕
 *
 */
public class MagicLivePlayer extends LinearLayout implements View.OnClickListener {

    /* ---------------------------talk---------------------------- */
    SpeakerDialog mSpeakerDialog;
    /**
     * Button that opens and closes rl_speaker_menu; setFullScreen and setVideoBean show it only
     * for live streams, and the finished and transcoding states hide it.
     */
    private CircularButton circular_speaker;
    /**
     * tv_speaker_long and tv_speaker_short open the recording dialog with isLong true or false;
     * tv_speaker_crowd is only hidden here, when the stream ends or transcodes.
     */
    private TextView tv_speaker_crowd, tv_speaker_long, tv_speaker_short;
    private RelativeLayout rl_speaker_menu;

    /**
     * Maximum number of characters etComment accepts, passed to setMaxLength in initEvent.
     */
    public static final int MAX_COUNT = 50;

    /* ---------------------------view---------------------------- */
    // 音频&视频
    private IjkVideoView vvMGCSVideoVideo;

    /**
     * Container whose LayoutParams resizeVideo sets to the fitted video size; the video and
     * danmaku views are laid out inside it.
     */
    private RelativeLayout layMGCSVideo;
    // 视频背景
    private RelativeLayout layMGCVideoPlayerRoot;
    private final static String TAG = "MagicVideoPlayer";
    /**
     * Posted from the DanmakuView prepared() callback; mHandler then starts or seeks the danmaku
     * to the current video position and begins the sync loop.
     */
    private final static int MSG_TYPE_DANMU_PREPARED = 12;
    /**
     * 被提前的弹幕seek的消息
     */
    private final static int MSG_TYPE_DANMU_SEEK_COMPLETE = 10;
    /**
     * 同步远端jsion解析来的弹幕的消息
     */
    private final static int MSG_TYPE_DANMU_SYNC = 11;
    /**
     * Resumes the danmaku once it is prepared and starts the sync loop 500 ms later; posted when
     * buffering ends and 200 ms after start().
     */
    private final static int MSG_TYPE_DANMU_RESUME = 13;
    /**
     * Latest danmaku clock, saved by updateTimer; the sync loop compares its currMillisecond with
     * the video position to detect drift.
     */
    protected DanmakuTimer mTimer;
    /**
     * Video position seen at the previous sync tick; if the next tick reads the same position,
     * playback is treated as stalled and the danmaku is paused.
     */
    long mLastTime;
    // 弹幕
    private DanmakuView vvMGCSVideoBullet;
    // 视频控制层
    private RelativeLayout layMGCSVideoController;
    private RelativeLayout layMGCSVideoControllerBottom;
    private LiveRoomCircular_ToFullScreen imgMGCSVideoFullscreen;
    private LiveRoomCircular_ScreenLock btnlockScreen;
    private LiveStudioCircular_DoShare ibn_share;
    private LiveRoomCircular_DanmuSwitch imgMGCSVideoDanmuToggle;
    private LiveStudioView_Info viewInfo;


    private LiveRoomView_Progress view_progress;
    private LiveStudioCircular_DoDanmu imgMGCSVideoDanmuSend;
    private RelativeLayout layMGCSVideoControllerTop;
    private LiveRoomCircular_GoBack btnMGCVBack;
    // 视频状态文案
    private RelativeLayout layMGCSVideoPrompt;
    private TextView tvMGSCVideoPrompt;
    // 视频加载
    private RelativeLayout layMGCSVideoLoading;
    private LoadingView pbMGCSVideoLoading;
    private TextView tvMGCSVideoLoadingPrompt;
    // 非Wifi
    private RelativeLayout rlMGCNetworkTrafficCostTips;
    private ImageView imgMGCClose;
    // 评论输入框
    private View docommentlayout;
    private WXEditText etComment;
    private Button btnSubmitComment;

    // 礼物
    private LiveRoomCircular_DoGift circular_gift;
    // 触摸背景
    private View viewMGCSLiveTouch;
    /**
     * Tracks whether the controller layer is shown; only hideController and showController change
     * it.
     */
    private boolean isControllerShow = true;
    /**
     * True when the lock button lets the sensor rotate the screen, false when lockScreen pins the
     * current rotation; it is also passed to the listener as isFixFullScreen.
     */
    private boolean isOrientationSensor = false;
    /**
     * Optional intrinsic video size; when both sides are positive, resizeVideo letterboxes to it,
     * otherwise the video fills the player.
     */
    private Size videoSizeSpecified;

    /**
     * Progress tick message; while the video plays, each tick updates view_progress and reposts
     * itself 1000 ms later.
     */
    private final static int PROGRESS_CHANGED = 0;

    /**
     * Minimum gap in milliseconds between accepted play-button presses that start playback;
     * pausing is not throttled.
     */
    private static long CLICK_INTERVAL = 800;


    /* ---------------------------variable---------------------------- */
    // 播放时间记录
    private long startTime;

    /* ---------------------------variable---------------------------- */
    private static final int HIDE_CONTROLER = 1;
    /**
     * Posted from onLayout with the new width and height in arg1 and arg2, so the resize runs
     * after the layout pass instead of inside it.
     */
    private static final int RESIZE_PLAYER = 2;
    /**
     * Delay in milliseconds before the controller layer hides itself after it is shown or after a
     * seek.
     */
    private static final int TIME = 6868;

    /**
     * Assigned by casting getContext() in onFinishInflate, so the view must be inflated with an
     * Activity context or that cast throws.
     */
    private Activity parentActivity;
    private Context mContext;
    /**
     * Starts true and is overwritten by setFullScreen; while it is false, setBulletEnabled always
     * hides the danmaku whatever the switch says.
     */
    boolean isFullScreen = true;
    /**
     * Controls only whether the fullscreen button is visible, applied in setNeedFullScreen and
     * again in onFinishInflate.
     */
    boolean needFullScreen = true;

    // 播放数据源
    private String eventId;

    private Size screenSize = null;

    /**
     * Time of the last play press that was accepted, compared with CLICK_INTERVAL to ignore rapid
     * repeats.
     */
    long lastTimemPlayListener;
    /* ---------------------------variable---------------------------- */

    // 弹幕解析器
    private BaseDanmakuParser mParser;
    /**
     * Rebuilt on every initBarrage; sendBulletToScreen and sendGiftToScreen take their danmaku
     * factory from it, so they need initBarrage to have run.
     */
    private DanmakuContext mDanmakuContext;

    /**
     * Host callbacks; most uses check for null, and a null listener means fullscreen requests are
     * never vetoed.
     */
    private MagicLivePlayerListener listener;


    /**
     * Created lazily and reused for every 2G network warning.
     */
    ConfirmDialog dialog;

    /**
     * Last URL passed to startPlay; reconnectPlayer and reStart replay it.
     */
    private String rtmpUrl;

    /**
     * Both constructors only inflate the layout; child views are bound later in onFinishInflate.
     */
    public MagicLivePlayer(Context context) {
        super(context);
        init(context);
    }

    public MagicLivePlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Binds every child by id, so it must run after inflation and before initEvent. It also forces
     * the submit button visible and hides the ibn_gift view.
     */
    private void assignViews() {
        circular_speaker = (CircularButton) findViewById(R.id.circular_speaker);
        tv_speaker_crowd = (TextView) findViewById(R.id.tv_speaker_crowd);
        tv_speaker_long = (TextView) findViewById(R.id.tv_speaker_long);
        tv_speaker_short = (TextView) findViewById(R.id.tv_speaker_short);
        rl_speaker_menu = (RelativeLayout) findViewById(R.id.rl_speaker_menu);

        layMGCVideoPlayerRoot = (RelativeLayout) findViewById(R.id.layMGCVideoPlayerRoot);
        layMGCSVideo = (RelativeLayout) findViewById(R.id.layMGCSVideo);
        vvMGCSVideoVideo = (IjkVideoView) findViewById(R.id.vvMGCSVideoVideo);
        vvMGCSVideoBullet = (DanmakuView) findViewById(R.id.vvMGCSVideoBullet);
        layMGCSVideoController = (RelativeLayout) findViewById(R.id.layMGCSVideoController);
        layMGCSVideoControllerBottom = (RelativeLayout) findViewById(R.id.layMGCSVideoControllerBottom);
        imgMGCSVideoFullscreen = (LiveRoomCircular_ToFullScreen) findViewById(R.id.imgMGCSVideoFullscreen);
        imgMGCSVideoDanmuToggle = (LiveRoomCircular_DanmuSwitch) findViewById(R.id.imgMGCSVideoDanmuToggle);
        ibn_share = (LiveStudioCircular_DoShare) findViewById(R.id.ibn_share);
        view_progress = (LiveRoomView_Progress) findViewById(R.id.view_progress);
        viewInfo = (LiveStudioView_Info) findViewById(R.id.viewInfo);
        imgMGCSVideoDanmuSend = (LiveStudioCircular_DoDanmu) findViewById(R.id.imgMGCSVideoDanmuSend);
        layMGCSVideoControllerTop = (RelativeLayout) findViewById(R.id.layMGCSVideoControllerTop);
        btnMGCVBack = (LiveRoomCircular_GoBack) findViewById(R.id.btnMGCVBack);
        layMGCSVideoPrompt = (RelativeLayout) findViewById(R.id.layMGCSVideoPrompt);
        tvMGSCVideoPrompt = (TextView) findViewById(R.id.tvMGSCVideoPrompt);
        layMGCSVideoLoading = (RelativeLayout) findViewById(R.id.layMGCSVideoLoading);
        pbMGCSVideoLoading = (LoadingView) findViewById(R.id.pbMGCSVideoLoading);
        tvMGCSVideoLoadingPrompt = (TextView) findViewById(R.id.tvMGCSVideoLoadingPrompt);
        rlMGCNetworkTrafficCostTips = (RelativeLayout) findViewById(R.id.rlMGCNetworkTrafficCostTips);
        imgMGCClose = (ImageView) findViewById(R.id.imgMGCClose);

        docommentlayout = findViewById(R.id.docommentlayout);
        etComment = (WXEditText) findViewById(R.id.et_comment);
        btnSubmitComment = (Button) findViewById(R.id.btn_submit_comment);
        btnSubmitComment.setVisibility(VISIBLE);

        findViewById(R.id.ibn_gift).setVisibility(View.GONE);

        viewMGCSLiveTouch = (View) findViewById(R.id.viewMGCSLiveTouch);

        circular_gift = (LiveRoomCircular_DoGift) findViewById(R.id.circular_gift);

        btnlockScreen = (LiveRoomCircular_ScreenLock) findViewById(R.id.btnlockScreen);
        aiv_video_cover = (AsyncImageView) findViewById(R.id.aiv_video_cover);
    }

    /**
     * Inflating with a null root drops the XML root's layout_ attributes, and addView then gives
     * the inflated tree default LinearLayout parameters.
     */
    private void init(Context context) {
        this.mContext = context;

        View root = RelativeLayout.inflate(context, R.layout.player_live, null);
        addView(root);
    }

    /**
     * 指定视频大小
     *
     * @param size
     */
    public void specifiedVideoSize(Size size) {
        // Resizes at once only if the view has already been measured; otherwise the next changed
        // onLayout posts RESIZE_PLAYER, which applies the stored size.
        videoSizeSpecified = size;

        if (videoSizeSpecified != null && getWidth() > 0 && getHeight() > 0) {
            resizeVideo(getWidth(), getHeight());
        }
    }

    /**
     * 设置是否需要全屏按钮
     *
     * @param need
     */
    public void setNeedFullScreen(boolean need) {
        // Can be called before inflation; the same visibility rule is applied again in
        // onFinishInflate once the button exists.
        needFullScreen = need;

        if (imgMGCSVideoFullscreen != null) {
            if (!needFullScreen) {
                imgMGCSVideoFullscreen.setVisibility(View.INVISIBLE);
            } else {
                imgMGCSVideoFullscreen.setVisibility(View.VISIBLE);
            }
        }

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // parentActivity must be set before initEvent, because later clicks, toasts and keyboard
        // calls use it.
        parentActivity = (Activity) getContext();

        assignViews();
        // The loading layer stays up until onPrepared, a live state message or a Status_ message
        // hides it.
        layMGCSVideoLoading.setVisibility(VISIBLE);

        if (imgMGCSVideoFullscreen != null) {
            if (!needFullScreen) {
                imgMGCSVideoFullscreen.setVisibility(View.INVISIBLE);
            } else {
                imgMGCSVideoFullscreen.setVisibility(View.VISIBLE);
            }
            imgMGCSVideoFullscreen.setSelected(true);
        }

        // Wires listeners and the player only after assignViews, because every view field is null
        // before that.
        initEvent();
    }

    /**
     * Scales by the smaller of the two ratios so the whole video fits while its aspect ratio is
     * kept. Example: a 1280x720 video in a 1080x1920 player gives s1 = 0.84375 and s2 = 2.667, so
     * s = 0.84375 and the result is 1080x607 (607.5 truncated). resizeVideo only calls it with
     * positive video sides, which keeps the divisions finite.
     */
    private Size calcScaledVideoSize(Size videoSize, int playerWidth, int playerHeight) {
        float w;
        float h;
        float s1 = playerWidth / (float) videoSize.width;
        float s2 = playerHeight / (float) videoSize.height;
        float s = s1 < s2 ? s1 : s2;
        w = videoSize.width * s;
        h = videoSize.height * s;
        return new Size((int) w, (int) h);
    }

    /**
     * Picks the fitted size when a valid intrinsic size is set, else the full player size. It
     * applies that size through layout params and also lays out the video and danmaku views
     * directly at the top-left, so they match before the next layout pass.
     */
    private void resizeVideo(int playerWidth, int playerHeight) {
        Size size;
        if (videoSizeSpecified != null && videoSizeSpecified.width > 0 && videoSizeSpecified.height > 0) {
            size = calcScaledVideoSize(videoSizeSpecified, playerWidth, playerHeight);
        } else {
            size = new Size(playerWidth, playerHeight);
        }

        ViewGroup.LayoutParams lp = layMGCSVideo.getLayoutParams();
        // A container that has no params yet gets fresh ones; otherwise the existing params are
        // changed in place, keeping their margins and rules.
        if (lp == null) {
            lp = new ViewGroup.LayoutParams(size.width, size.height);
        } else {
            lp.width = size.width;
            lp.height = size.height;
        }
        layMGCSVideo.setLayoutParams(lp);

        vvMGCSVideoVideo.layout(0, 0, size.width, size.height);
        if (vvMGCSVideoBullet != null) {
            vvMGCSVideoBullet.layout(0, 0, size.width, size.height);
        }
    }

    /**
     * Entry point for the RESIZE_PLAYER message.
     */
    private void resizePlayer(int width, int height) {
        resizeVideo(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Only a real size change triggers a resize. Sending a message defers setLayoutParams
        // until after the current layout pass.
        if (changed) {
            Message msg = mHandler.obtainMessage(RESIZE_PLAYER, r - l, b - t);
            mHandler.sendMessage(msg);
        }
    }

    private void initEvent() {
        // Player listeners are registered before any of the input or button wiring below.
        initVideoView();
        etComment.setHint(R.string._live_danmu_hint);
        etComment.setOnClickListener(this);
        etComment.setMaxLength(MAX_COUNT);
        etComment.setLengthLimitEnableView(btnSubmitComment, 1);
        etComment.setHint(R.string._live_danmu_hint);
        // IME_ACTION_SEND shows a send key, and IME_FLAG_NO_EXTRACT_UI keeps the keyboard from
        // replacing the screen with a full-screen editor in landscape.
        etComment.setImeOptions(EditorInfo.IME_ACTION_SEND | EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        // The keyboard's send key runs the same onClick path as the submit button, so the
        // empty-text, finished and login checks all apply; the action is consumed only for SEND.
        etComment.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean bRet = false;
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    onClick(btnSubmitComment);
                    bRet = true;
                }
                return bRet;
            }
        });

        imgMGCClose.setOnClickListener(this);
        viewMGCSLiveTouch.setOnClickListener(this);
        btnMGCVBack.setOnClickListener(this);

        imgMGCSVideoFullscreen.setOnClickListener(this);

        imgMGCSVideoDanmuToggle.setOnClickListener(this);
        imgMGCSVideoDanmuSend.setOnClickListener(this);
        vvMGCSVideoVideo.setOnClickListener(this);

        btnSubmitComment.setOnClickListener(this);

        circular_gift.setOnClickListener(this);
        ibn_share.setOnClickListener(this);
        // The seek bar stays disabled until onPrepared enables it for recorded video.
        view_progress.setEnabled(false);

        // If the video is playing, this pauses it. Otherwise a throttled press resumes a paused
        // video, or, for a stopped one (after playComplete, or when auto-play was skipped),
        // reloads the comments and restarts from mVideoBean.url.vod_url. So it needs a bean with a
        // recorded-video URL.
        view_progress.getIv_player_state().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (vvMGCSVideoVideo.isPlaying()) {
                    pause();
                    view_progress.setPlayState(false);
                } else {
                    long currentTimemPlayListener = System.currentTimeMillis();
                    if (currentTimemPlayListener - lastTimemPlayListener >= CLICK_INTERVAL) {
                        lastTimemPlayListener = currentTimemPlayListener;
                        if (vvMGCSVideoVideo.isPaused()) {
                            start();
                        } else {
                            initBarrage(mVideoBean.video_id, false);
                            startPlay(mVideoBean.url.vod_url);
                        }
                        view_progress.setPlayState(true);
                    }
                }
            }
        });
        // progress holds the seek target in milliseconds; it is seeded from the current value when
        // touch starts, so a tap without dragging seeks to where the bar already is.
        view_progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int progress;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    this.progress = progress;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                progress = seekBar.getProgress();
                // While dragging, auto-hide and the sync loop are cancelled and the danmaku is
                // paused, so neither fights the user's scrub.
                mHandler.removeMessages(HIDE_CONTROLER);
                mHandler.removeMessages(MSG_TYPE_DANMU_SYNC);
                vvMGCSVideoBullet.pause();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The bar's max is the duration from getDuration, so progress is a position in
                // milliseconds. After seeking, auto-hide is re-armed, and 100 ms later
                // MSG_TYPE_DANMU_SEEK_COMPLETE realigns the danmaku once the video is playing
                // again.
                vvMGCSVideoVideo.seekTo(progress);
                mHandler.sendEmptyMessageDelayed(HIDE_CONTROLER, TIME);
                mHandler.sendEmptyMessageDelayed(MSG_TYPE_DANMU_SEEK_COMPLETE, 100);
            }
        });
        btnlockScreen.setOnClickListener(this);
        circular_speaker.setOnClickListener(this);
        tv_speaker_long.setOnClickListener(this);
        tv_speaker_short.setOnClickListener(this);
    }

    /**
     * For a live stream that has not finished, shows loading and retries the player after 5000 ms
     * through Reconnect_Player; for recorded video the error is treated like reaching the end.
     * Returning true reports the error as handled.
     */
    private IMediaPlayer.OnErrorListener mOnErrorListener = new IMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(IMediaPlayer mp, int what, int extra) {
            LogTools.e(TAG, "ijkerror:what=" + what + ";extra:" + extra);
            if (mVideoBean.isStateLive()){
                if (!isFinished){
                    layMGCSVideoLoading.setVisibility(VISIBLE);
                    handler.sendEmptyMessageDelayed(Reconnect_Player, 5000);
                }
            } else if (mVideoBean.isStateVideo()){
                playComplete();
            }
            return true;
        }
    };

    /**
     * Buffering start freezes the danmaku and stops the sync loop; buffering end restarts both
     * through MSG_TYPE_DANMU_RESUME.
     */
    private IMediaPlayer.OnInfoListener mOnInfo = new IMediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(IMediaPlayer mp, int what, int extra) {
            if (what == IMediaPlayer.MEDIA_INFO_BUFFERING_START) {
                vvMGCSVideoBullet.pause();
                mHandler.removeMessages(MSG_TYPE_DANMU_SYNC);
            } else if (what == IMediaPlayer.MEDIA_INFO_BUFFERING_END) {
                mHandler.sendEmptyMessage(MSG_TYPE_DANMU_RESUME);
            }
            return false;
        }
    };

    /**
     * Hides the prompt, loading and cover layers. For recorded video it enables the seek bar, sets
     * its max to the duration in milliseconds and starts the progress tick.
     */
    private IMediaPlayer.OnPreparedListener mOnPreparedListener = new IMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IMediaPlayer mp) {
            layMGCSVideoPrompt.setVisibility(GONE);
            layMGCSVideoLoading.setVisibility(GONE);
            aiv_video_cover.setVisibility(GONE);

            if (mVideoBean.isStateVideo()) {
                view_progress.setPlayState(true);
                view_progress.setEnable(true);
                int duration = vvMGCSVideoVideo.getDuration();
                view_progress.setMax(duration);
                view_progress.initInfo(duration);
                mHandler.sendEmptyMessage(PROGRESS_CHANGED);
            }
        }
    };

    /**
     * Only recorded video reacts to completion; the end of a live stream arrives as a websocket
     * state message.
     */
    private IMediaPlayer.OnCompletionListener mOnCompletionListener = new IMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(IMediaPlayer iMediaPlayer) {
            if (mVideoBean.isStateVideo()) {
                playComplete();
            }
        }
    };

    /**
     * 播放器相关的东西
     */
    private void initVideoView() {
        // Registers the loading layer as the buffering indicator and installs the four listeners
        // defined above.
        vvMGCSVideoVideo.setMediaBufferingIndicator(layMGCSVideoLoading);
        vvMGCSVideoVideo.setOnErrorListener(mOnErrorListener);
        vvMGCSVideoVideo.setOnPreparedListener(mOnPreparedListener);
        vvMGCSVideoVideo.setOnCompletionListener(mOnCompletionListener);
        vvMGCSVideoVideo.setOnInfoListener(mOnInfo);
        // The loader is built with isDynamicLoad false, so the native libraries come from
        // System.loadLibrary.
        IjkMediaPlayer.loadLibrariesOnce(new PluginedIjkLibLoader(mContext, false));
        IjkMediaPlayer.native_profileBegin("libijkplayer.so");
    }

    /**
     * Makes the video and danmaku views visible again (playComplete hides them), then sets the
     * path and starts. Unlike start(), it does not notify listener.onPlayStart.
     */
    public void doPlay(String path) {
        vvMGCSVideoVideo.setVisibility(View.VISIBLE);
        if (vvMGCSVideoBullet != null) {
            vvMGCSVideoBullet.setVisibility(View.VISIBLE);
        }
        vvMGCSVideoVideo.setVideoPath(path);
        vvMGCSVideoVideo.start();

        if (mVideoBean.isStateVideo()) {
        }
    }

    /**
     * Returns the player to its idle look: playback stopped, video and danmaku hidden, cover
     * shown, seek bar disabled. The controller is kept visible by cancelling auto-hide, the
     * listener gets onPlayStop, and the progress tick stops.
     */
    private void playComplete() {
        if (vvMGCSVideoVideo != null) {
            vvMGCSVideoVideo.stopPlayback();
            vvMGCSVideoVideo.setVisibility(View.GONE);
            vvMGCSVideoBullet.setVisibility(View.GONE);
        }

        aiv_video_cover.setVisibility(VISIBLE);
        view_progress.setPlayState(false);
        view_progress.setEnabled(false);
        if (mHandler != null) {
            mHandler.removeMessages(HIDE_CONTROLER);
        }
        layMGCSVideoController.setVisibility(VISIBLE);
        if (listener != null) {
            listener.onPlayStop(this);
        }
        mHandler.removeMessages(PROGRESS_CHANGED);
    }

    /**
     * Message codes for handler. Status_Finished and Status_Offline are sent 5000 ms after the
     * matching websocket state, Reconnect_Socket 5000 ms after a socket close or error, and
     * Reconnect_Player 5000 ms after a live player error. getHandler exposes the same handler to
     * callers.
     */
    public final static int Status_Finished = 1;
    public final static int Status_Offline = 2;
    public final static int Reconnect_Socket = 3;
    public final static int Reconnect_Player = 4;
    /**
     * Sent right away for a transcoding state message, and by setVideoBean for a bean that is
     * neither recorded nor live.
     */
    public final static int Statue_Transforming = 5;

    private void setVideoScale(int flag) {
        return;
    }

    /**
     * Removing first means each call restarts the countdown instead of stacking several hide
     * messages.
     */
    private void hideControllerDelay() {
        mHandler.removeMessages(HIDE_CONTROLER);
        mHandler.sendEmptyMessageDelayed(HIDE_CONTROLER, TIME);
    }

    private void hideController() {
        layMGCSVideoController.setVisibility(INVISIBLE);
        isControllerShow = false;
    }

    /**
     * Cancels any pending auto-hide so a controller shown here stays up until hidden explicitly.
     */
    private void showController() {
        mHandler.removeMessages(HIDE_CONTROLER);
        layMGCSVideoController.setVisibility(VISIBLE);
        isControllerShow = true;
    }

    /**
     * The switch handles the speaker, gift, share and recording buttons, then the if-chain handles
     * the rest. Every click runs through both, but each view id matches at most one branch.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.circular_speaker:
                if (rl_speaker_menu.getVisibility() == View.VISIBLE) {
                    rl_speaker_menu.setVisibility(View.GONE);
                } else {
                    rl_speaker_menu.setVisibility(View.VISIBLE);
                }

                break;

            case R.id.circular_gift:
                // With no bean set, the gift button does nothing. After the stream finishes it
                // only shows a toast; otherwise the gift panel opens only when the context is
                // PlayerAty.
                if (mVideoBean != null) {
                    if (isFinished) {
                        Toast.makeText(parentActivity, R.string._live_error_live_gift_finish, Toast.LENGTH_SHORT).show();
                        break;
                    }
                    if (mContext instanceof PlayerAty) {
                        ((PlayerAty) mContext).showGiftView();
                        hideController();
                    }
                } else {
                    break;
                }
                break;

            case R.id.ibn_share:
                if (mContext instanceof PlayerAty) {
                    ((PlayerAty) mContext).showShareView();
                    hideController();
                }
                break;

            case R.id.tv_speaker_long:
                // The permission helper may also request the microphone permission. On success the
                // recording dialog opens in the prepare state, long or short.
                if (checkAudioPermissions()) {
                    showSpeakerDialog(true, SpeakerStatus.Status_RecordPrepare);
                    rl_speaker_menu.setVisibility(View.GONE);
                } else {
                    Toast.makeText(mContext, R.string._permission_error_no_audio_permissions, Toast.LENGTH_SHORT).show();
                }

                break;
            case R.id.tv_speaker_short:
                if (checkAudioPermissions()) {
                    rl_speaker_menu.setVisibility(View.GONE);
                    showSpeakerDialog(false, SpeakerStatus.Status_RecordPrepare);
                } else {
                    Toast.makeText(mContext, R.string._permission_error_no_audio_permissions, Toast.LENGTH_SHORT).show();
                }

                break;

            default:
                break;
        }

        // The fullscreen button only ever requests fullscreen; leaving it depends on an outside
        // call to setFullScreen(false).
        if (v.getId() == R.id.imgMGCSVideoFullscreen) {
            if (mVideoBean != null) {
                setFullScreen(true);
            }
        } else if (v.getId() == R.id.viewMGCSLiveTouch) {
            // A tap on the touch layer closes the comment input and toggles the controller;
            // showing the controller also arms its auto-hide.
            if (mVideoBean != null) {

                hideBarrageET();
                if (layMGCSVideoController.getVisibility() == VISIBLE) {
                    layMGCSVideoController.setVisibility(INVISIBLE);
                } else {
                    layMGCSVideoController.setVisibility(VISIBLE);
                    hideControllerDelay();
                }
            }
        } else if (v.getId() == R.id.btnMGCVBack) {
            if (listener != null) {
                listener.onBackClicked();
            }
        } else if (v.getId() == R.id.imgMGCClose) {
            if (rlMGCNetworkTrafficCostTips != null) {
                rlMGCNetworkTrafficCostTips.setVisibility(GONE);
            }
        } else if (v.getId() == R.id.imgMGCSVideoDanmuSend) {
            // Opens the comment input with focus and the keyboard, unless the stream has finished.
            if (mVideoBean != null) {
                if (isFinished) {
                    Toast.makeText(parentActivity, R.string._live_error_live_finish, Toast.LENGTH_SHORT).show();
                } else {
                    docommentlayout.setVisibility(View.VISIBLE);
                    etComment.requestFocus();
                    popSoftKey();
                }
            }
        } else if (v.getId() == R.id.imgMGCSVideoDanmuToggle) {
            if (mVideoBean != null) {
                // isForbiddenBarrage also decides whether incoming websocket comments and gifts
                // are drawn, and showDanmuButtons honours it.
                isForbiddenBarrage = !isForbiddenBarrage;
                setBulletEnabled(!isForbiddenBarrage);
                imgMGCSVideoDanmuToggle.setSelected(!isForbiddenBarrage);
                if (isForbiddenBarrage) {
                    Toast.makeText(parentActivity, R.string._live_barrage_close, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(parentActivity, R.string._live_barrage_open, Toast.LENGTH_SHORT).show();
                }
            }
        } else if (v.getId() == R.id.btn_submit_comment) {
            if (mVideoBean != null) {
                // Blank text, after trimming, just closes the input. After the stream finishes,
                // the text is cleared with a toast. Otherwise sending needs a logged-in user, and
                // checkLogin opens the login screen when there is none.
                if (TextUtils.isEmpty(etComment.getText().toString().trim())) {
                    hideBarrageET();
                } else {
                    if (isFinished) {
                        etComment.setText("");
                        hideBarrageET();
                        Toast.makeText(parentActivity, R.string._live_error_live_finish, Toast.LENGTH_SHORT).show();
                    } else {
                        if (checkLogin()) {
                            submitComment();
                        }
                    }
                }
            }
        } else if (v.getId() == R.id.btnlockScreen) {
            // Selected means the sensor rotates freely; deselecting pins whatever rotation the
            // display has at that moment.
            isOrientationSensor = !isOrientationSensor;
            btnlockScreen.setSelected(isOrientationSensor);
            if (isOrientationSensor) {
                parentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

            } else {
                lockScreen();
            }
        }

    }

    /**
     * Creates one dialog and reuses it. A prepare request is built for the current video_id, while
     * any other status just re-shows the existing dialog.
     */
    private void showSpeakerDialog(boolean isLong, SpeakerStatus status) {
        if (mSpeakerDialog == null) {
            mSpeakerDialog = new SpeakerDialog();
        }
        if (status == SpeakerStatus.Status_RecordPrepare) {
            mSpeakerDialog.prepareRecord(mVideoBean.video_id, 1, isLong).show(mContext);
        } else {
            mSpeakerDialog.show(mContext);
        }

    }

    /**
     * 全屏锁定翻转
     */
    public void lockScreen() {
        // Reads the display rotation and requests the matching fixed orientation: 0 gives
        // portrait, 90 landscape, 270 reverse landscape (plain landscape on API 8 and below).
        // ROTATION_180 matches no case, so the requested orientation is left as it was.
        WindowManager wm = (WindowManager) parentActivity.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int lastOrientation = display.getOrientation();
        int ver = Build.VERSION.SDK_INT;
        // for compatibility, we use another way for API Level 8 or above
        if (ver >= 8) {
            // Reset to 0 before the reflective call, so if getRotation cannot be invoked, the
            // switch falls to ROTATION_0 and locks portrait.
            lastOrientation = 0;
            try {
                Method m = display.getClass().getDeclaredMethod("getRotation");
                lastOrientation = (Integer) m.invoke(display);
            } catch (Exception e) {
            }
        }
        switch (lastOrientation) {
            case Surface.ROTATION_0:
                parentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case Surface.ROTATION_90:
                parentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case Surface.ROTATION_270:
                if (Build.VERSION.SDK_INT <= 8) {
                    parentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    parentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                }
                break;
            default:
                break;
        }
    }

    /**
     * A public send path that toasts on blank text, where the button path just closes the input.
     * It skips the finished and login checks and goes straight to submitComment.
     */
    public void doSubmitComment() {
        String comment = etComment.getText().toString();
        if (comment == null || comment.trim().equals("")) {
            CommonUnity.showToast(parentActivity, R.string._Danmu_Must_Not_Empty);
            return;
        }
        submitComment();
    }

    /**
     * When not logged in, asks the host activity to open login with the live-room danmu reason and
     * returns false; the parentActivity cast requires a PlayerAty host.
     */
    private boolean checkLogin() {
        boolean isLogin = true;
        if (!UserCenter.isLogin()) {
            isLogin = false;
            ((PlayerAty) parentActivity).toLogin(LoginResultEvent.LiveRoom_SendDanmu);
        }

        return isLogin;
    }

    /**
     * Shows loading for the request and sends the trimmed text under eventId. rtime -1 is kept for
     * live streams, and sendBarrage replaces it with the playback position for recorded video.
     * Success clears and closes the input; failure keeps the text and shows a toast.
     */
    private void submitComment() {
        layMGCSVideoLoading.setVisibility(VISIBLE);
        sendBarrage(eventId, etComment.getText().toString().trim(), -1F, new SendDanmuCallback() {
            @Override
            public void sendResult(boolean result) {
                layMGCSVideoLoading.setVisibility(GONE);
                if (result) {
                    etComment.setText("");
                    hideBarrageET();
                } else {
                    CommonUnity.showToast(getContext(), R.string._live_danmu_send_fail);
                }
            }
        });
    }

    /**
     * 隐藏弹幕输入
     */
    private void hideBarrageET() {
        // The keyboard is hidden before the field loses focus and the input layout is removed.
        hideSoftKey();
        etComment.clearFocus();
        docommentlayout.setVisibility(View.GONE);
    }

    /**
     * 隐藏软键盘
     */
    private void hideSoftKey() {
        // Failures here are swallowed, so closing the input never throws even when the window
        // token is gone.
        try {
            InputMethodManager imm = (InputMethodManager) parentActivity
                    .getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.hideSoftInputFromWindow(etComment.getWindowToken(), 0);
        } catch (Exception e) {
        }
    }

    /**
     * 弹出软键盘
     */
    private void popSoftKey() {
        InputMethodManager imm = (InputMethodManager) parentActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard state, so this shows the keyboard only when it is
        // currently hidden.
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /* 全屏控制 */
    private ViewGroup rootView = null;
    /**
     * Filled by findTheTopView and fullscreen: rootView is the highest ViewGroup ancestor, topView
     * is its child on the path to this view, and parentView and origSize hold where this view sat
     * and its size, for restoreScreen.
     */
    private ViewGroup topView = null;
    private ViewGroup parentView = null;
    private Size origSize = null;

    /**
     * Walks up while the current node is a ViewGroup that has a parent, so rootView ends at the
     * last such node and topView at the one before it. Example: for this → A → B, where B's parent
     * is not a ViewGroup, rootView becomes B and topView A. The result is cached once both are
     * set, and topView stays null if this view is the only level.
     */
    private ViewGroup findTheTopView() {
        if (topView != null && rootView != null) {
            return topView;
        }

        ViewParent p = this;
        while ((p instanceof ViewGroup) && (p.getParent() != null)) {
            topView = rootView;
            rootView = (ViewGroup) p;

            p = p.getParent();
        }

        return topView;
    }

    /**
     * Does nothing when there is no topView or the player is already fullscreen. Otherwise it
     * detaches this view from its parent and swaps it into rootView in place of topView, at the
     * screen size.
     */
    private void fullscreen() {

        topView = findTheTopView();

        if (topView == null || isFullScreen) {
            return;
        }

        Size ss = HFAndroidUtils.getScreenSize_Size(parentActivity);

        parentView = (ViewGroup) this.getParent();
        parentView.removeView(this);

        if (topView != null && rootView != null) {
            rootView.removeView(topView);
            rootView.addView(this, new ViewGroup.LayoutParams(ss.width, ss.height));
        }

        origSize = new Size(getWidth(), getHeight());
        isFullScreen = true;
    }

    /**
     * Reverses fullscreen(): topView goes back into rootView, and this view returns to parentView
     * at origSize. Both of those must have been set by fullscreen() first.
     */
    private void restoreScreen() {
        if (!isFullScreen) {
            return;
        }

        if (topView != null && rootView != null) {
            rootView.removeView(this);
            // The top view goes back filling the root.
            rootView.addView(topView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        parentView.addView(this, new ViewGroup.LayoutParams(origSize.width, origSize.height));

        isFullScreen = false;
    }

    /**
     * FLAG_FULLSCREEN hides the status bar, and FLAG_LAYOUT_NO_LIMITS lets the window extend past
     * the screen decorations; both are cleared together on the way back.
     */
    public void hideStatusBar(boolean bHide) {
        WindowManager.LayoutParams lpw = parentActivity.getWindow().getAttributes();
        if (bHide) {
            lpw.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            parentActivity.getWindow().setAttributes(lpw);
            parentActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        } else {
            lpw.flags &= ~(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            parentActivity.getWindow().setAttributes(lpw);
            parentActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }

    public void showBackButton() {
        btnMGCVBack.setVisibility(VISIBLE);
    }

    public void hideBackButton() {
        btnMGCVBack.setVisibility(GONE);
    }

    /**
     * The danmaku layer is shown only while the user has not switched comments off.
     */
    public void showDanmuButtons() {
        imgMGCSVideoDanmuToggle.setVisibility(VISIBLE);
        imgMGCSVideoDanmuSend.setVisibility(VISIBLE);

        if (vvMGCSVideoBullet != null && !isForbiddenBarrage) {
            vvMGCSVideoBullet.show();
        }
    }

    /**
     * Also closes the comment input, so no half-typed comment stays on screen outside fullscreen.
     */
    public void hideDanmuButtons() {
        imgMGCSVideoDanmuToggle.setVisibility(GONE);
        imgMGCSVideoDanmuSend.setVisibility(GONE);
        docommentlayout.setVisibility(GONE);
        if (vvMGCSVideoBullet != null) {
            vvMGCSVideoBullet.hide();
        }
    }

    /**
     * The listener can veto the change through wouldFullscreen, and with no listener the change
     * always goes ahead. The speaker button appears only for live streams. isFullScreen is set
     * after the views change, then the listener is told, along with the current rotation-lock
     * state.
     */
    public void setFullScreen(boolean bFullscreen) {
        if (null == listener || listener.wouldFullscreen(this, bFullscreen)) {

            if (bFullscreen) {
                showFullScreenView();
                showDanmuButtons();
                hideStatusBar(true);
                if (mVideoBean != null && mVideoBean.isStateLive()) {
                    circular_speaker.setVisibility(VISIBLE);
                }
            } else {
                hideFullScreenView();
                hideDanmuButtons();
                hideStatusBar(false);
                circular_speaker.setVisibility(GONE);
            }

            isFullScreen = bFullscreen;

            if (null != listener) {
                listener.onFullscreen(this, bFullscreen, isOrientationSensor);
            }
        }
    }

    /**
     * Non-fullscreen look: only the fullscreen button stays; the danmaku switch, gift, back, info,
     * lock and share controls are hidden.
     */
    private void hideFullScreenView() {
        imgMGCSVideoFullscreen.setVisibility(VISIBLE);
        imgMGCSVideoDanmuToggle.setVisibility(GONE);
        circular_gift.setVisibility(GONE);
        btnMGCVBack.setVisibility(GONE);
        viewInfo.setVisibility(GONE);
        btnlockScreen.setVisibility(GONE);
        ibn_share.setVisibility(GONE);
    }

    /**
     * Exact inverse of hideFullScreenView for the same seven controls.
     */
    private void showFullScreenView() {
        imgMGCSVideoFullscreen.setVisibility(GONE);
        imgMGCSVideoDanmuToggle.setVisibility(VISIBLE);
        circular_gift.setVisibility(VISIBLE);
        btnMGCVBack.setVisibility(VISIBLE);
        viewInfo.setVisibility(VISIBLE);
        btnlockScreen.setVisibility(VISIBLE);
        ibn_share.setVisibility(VISIBLE);
    }

    public MagicLivePlayerListener getListener() {
        return listener;
    }

    /**
     * Setting a listener immediately runs setFullScreen(true), so the new listener is asked
     * wouldFullscreen and receives onFullscreen right away.
     */
    public void setListener(MagicLivePlayerListener listener) {
        this.listener = listener;
        setFullScreen(true);
    }

    /**
     * Clearing both socket flags makes the first disconnect or reconnect notice show again for the
     * new connection before it opens the websocket.
     */
    public void setVideoId(String eventId) {
        this.eventId = eventId;
        socketHasErr = false;
        socketHasReconnect = false;
        WSNotification.connect(eventId, mMagicWebSocketConnectListener);
    }

    /**
     * Host callbacks. wouldFullscreen may veto a mode change, and onDanmuReceive gets incoming
     * danmu and gift messages plus locally built system_toast notices for connect, disconnect and
     * reconnect.
     */
    public interface MagicLivePlayerListener {
        public boolean wouldFullscreen(MagicLivePlayer player, boolean isFullScreen);

        public void onFullscreen(MagicLivePlayer player, boolean isFullscreen, boolean isFixFullScreen);

        public void onPlayStart(MagicLivePlayer player);

        public void onPlayStop(MagicLivePlayer player);

        public void onBackClicked();

        public void onReportClicked();

        void onDanmuReceive(WSNotification notification);
    }

    /**
     * Danmaku painter that adds padding, skips the text stroke and fills a rectangle behind each
     * item.
     */
    private static class BackgroundCacheStuffer extends SpannedCacheStuffer {
        // 通过扩展SimpleTextCacheStuffer或SpannedCacheStuffer个性化你的弹幕样式
        final Paint paint = new Paint();

        @Override
        public void measure(BaseDanmaku danmaku, TextPaint paint, boolean fromWorkerThread) {
            // Padding is set before super.measure so the measured size already includes it.
            danmaku.padding = 10; // 在background绘制模式下增加padding
            super.measure(danmaku, paint, fromWorkerThread);
        }

        @Override
        public void drawStroke(BaseDanmaku danmaku, String lineText, Canvas canvas, float left, float top, Paint paint) {
            // 禁用描边绘制
        }

        @Override
        public void drawBackground(BaseDanmaku danmaku, Canvas canvas, float left, float top) {
            paint.setColor(0x8125309B);
            // The rectangle is inset 2 px on every side of the measured paint area.
            canvas.drawRect(left + 2, top + 2, left + danmaku.paintWidth - 2, top + danmaku.paintHeight - 2, paint);
        }
    }

    /**
     * Outside fullscreen the danmaku is always hidden; in fullscreen it follows bEnable.
     */
    private void setBulletEnabled(boolean bEnable) {
        if (!isFullScreen) {
            vvMGCSVideoBullet.hide();
        } else {
            if (vvMGCSVideoBullet == null) {
                return;
            }

            if (bEnable) {
                vvMGCSVideoBullet.show();
            } else {
                vvMGCSVideoBullet.hide();
            }
        }

    }

    /**
     * Wires the danmaku callbacks, then prepares the view with mParser and mDanmakuContext, which
     * initBarrage must have set. The prepared() callback hands off to mHandler to align with the
     * video. It then re-applies the fullscreen layout and the user's on/off choice.
     */
    private void prepareDanmu() {

        vvMGCSVideoBullet.setCallback(new DrawHandler.Callback() {
            @Override
            public void updateTimer(DanmakuTimer timer) {
                // Kept so the MSG_TYPE_DANMU_SYNC loop can measure drift against the video
                // position.
                mTimer = timer;
            }

            @Override
            public void drawingFinished() {
            }

            @Override
            public void danmakuShown(BaseDanmaku danmaku) {
            }

            @Override
            public void prepared() {
                mHandler.sendEmptyMessage(MSG_TYPE_DANMU_PREPARED);
            }
        });
        vvMGCSVideoBullet.setOnDanmakuClickListener(new IDanmakuView.OnDanmakuClickListener() {

            @Override
            public void onDanmakuClick(IDanmakus danmakus) {
                Log.d("DFM", "onDanmakuClick danmakus size:" + danmakus.size());
            }

            @Override
            public void onDanmakuClick(BaseDanmaku latest) {
                Log.d("DFM", "onDanmakuClick text:" + latest.text);
            }
        });

        vvMGCSVideoBullet.prepare(mParser, mDanmakuContext);
        vvMGCSVideoBullet.enableDanmakuDrawingCache(true);

        vvMGCSVideoBullet.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // Each preparation runs setFullScreen(true) again, so the listener is consulted and
        // notified once more.
        setFullScreen(true);
        setBulletEnabled(!isForbiddenBarrage);
        imgMGCSVideoDanmuToggle.setSelected(!isForbiddenBarrage);
        vvMGCSVideoBullet.show();
    }

    /**
     * For a live stream, connects the websocket and prepares an empty parser, since comments then
     * arrive only over the socket. For recorded video, fetches the list from /videos/<id>/danmu
     * (id 42 gives /videos/42/danmu) and prepares once it loads. On a load error nothing is
     * prepared, so MSG_TYPE_DANMU_RESUME has no effect.
     */
    public void initBarrage(String eventId, boolean isLive) {
        this.eventId = eventId;

        if (isLive) {
            // 直播的
            WSNotification.connect(eventId, mMagicWebSocketConnectListener);
        }

        HashMap<Integer, Integer> maxLinesPair = new HashMap<Integer, Integer>();
        maxLinesPair.put(BaseDanmaku.TYPE_SCROLL_RL, 5);
        // 设置是否禁止重叠
        HashMap<Integer, Boolean> overlappingEnablePair = new HashMap<Integer, Boolean>();
        // Registered through preventOverlapping for right-to-left scrolling comments.
        overlappingEnablePair.put(BaseDanmaku.TYPE_SCROLL_RL, true);
        mDanmakuContext = DanmakuContext.create();
        // Stroke style with width 3, no merging of duplicate comments, and scroll speed and text
        // scale both raised by a factor of 1.2.
        mDanmakuContext.setDanmakuStyle(IDisplayer.DANMAKU_STYLE_STROKEN, 3).setDuplicateMergingEnabled(false)
                .setScrollSpeedFactor(1.2f).setScaleTextSize(1.2f)
                .preventOverlapping(overlappingEnablePair);

        if (isLive) {
            // 直播的
            mParser = createParser(null);
            prepareDanmu();
        } else {
            // 点播的
            HttpManager.loadData("get", String.format("/videos/%s/danmu", eventId), null,
                    new OnRequestListener() {

                        @Override
                        public void loadDataSuccess(Object t) {
                            Gson gson = new Gson();
                            // The parsed response object is turned back into JSON text because
                            // createParser and its loader take a string.
                            String result = gson.toJson(t);
                            mParser = createParser(result);
                            prepareDanmu();
                        }

                        @Override
                        public void loadDataError(Throwable t) {

                        }
                    }, DanmuListResponse.class);
        }

    }

    /**
     * A null stream gives a parser over an empty Danmakus, used for live streams. Otherwise the
     * text goes through HFDanmakuLoader into an HFDanmakuParser. An IllegalDataException is only
     * printed, and the parser is still built from whatever data source the loader then holds.
     */
    private BaseDanmakuParser createParser(String stream) {
        if (stream == null) {
            return new BaseDanmakuParser() {

                @Override
                protected Danmakus parse() {
                    return new Danmakus();
                }
            };
        }

        ILoader loader = HFDanmakuLoader.instance();

        try {
            loader.load(stream);
        } catch (IllegalDataException e) {
            e.printStackTrace();
        }

        BaseDanmakuParser parser = new HFDanmakuParser();
        IDataSource<?> dataSource = loader.getDataSource();
        parser.load(dataSource);
        return parser;

    }

    /**
     * Adds a white right-to-left comment at the danmaku clock plus 1200 ms, so it appears shortly
     * after arrival. Text size is 25 × (density − 0.6): density 2.0 gives 35 and 3.0 gives 60.
     * This needs mDanmakuContext and mParser from initBarrage.
     */
    public void sendBulletToScreen(String text) {
        BaseDanmaku danmaku = mDanmakuContext.mDanmakuFactory.createDanmaku(BaseDanmaku.TYPE_SCROLL_RL);
        if (danmaku == null || vvMGCSVideoBullet == null) {
            return;
        }
        danmaku.text = text;
        danmaku.padding = 5;
        danmaku.priority = 0; // 可能会被各种过滤器过滤并隐藏显示
        danmaku.isLive = false;
        danmaku.time = vvMGCSVideoBullet.getCurrentTime() + 1200;
        danmaku.textSize = 25 * (mParser.getDisplayer().getDensity() - 0.6f);
        danmaku.textColor = Color.WHITE;
        vvMGCSVideoBullet.addDanmaku(danmaku);
    }

    /**
     * Same as sendBulletToScreen except for the fixed text colour.
     */
    public void sendGiftToScreen(String text) {
        BaseDanmaku danmaku = mDanmakuContext.mDanmakuFactory.createDanmaku(BaseDanmaku.TYPE_SCROLL_RL);
        if (danmaku == null || vvMGCSVideoBullet == null) {
            return;
        }
        danmaku.text = text;
        danmaku.padding = 5;
        danmaku.priority = 0; // 可能会被各种过滤器过滤并隐藏显示
        danmaku.isLive = false;
        danmaku.time = vvMGCSVideoBullet.getCurrentTime() + 1200;
        danmaku.textSize = 25 * (mParser.getDisplayer().getDensity() - 0.6f);
        danmaku.textColor = 0xFFFF4141;
        vvMGCSVideoBullet.addDanmaku(danmaku);
    }

    /**
     * User's danmaku off switch; it hides the layer and also stops incoming comments and gifts
     * from being drawn.
     */
    private boolean isForbiddenBarrage = false;

    /**
     * Set from outside or by a finish state message; once true, gifts, comment sending and live
     * player retries are blocked.
     */
    public void setIsFInished(boolean isFInished) {
        this.isFinished = isFInished;
    }

    public boolean getIsFinished() {
        return isFinished;
    }

    private boolean isFinished = false;
    /**
     * socketHasErr turns true on close or error and back to false on open or any message; it
     * limits the disconnected notice to once per outage. socketHasReconnect does the same for the
     * reconnecting notice.
     */
    private boolean socketHasErr = false;
    private boolean socketHasReconnect = false;

    /**
     * Websocket callbacks. UI work from them is posted to handler or runOnUiThread, and each close
     * or error schedules Reconnect_Socket 5000 ms later.
     */
    private MagicWebSocketConnectListener mMagicWebSocketConnectListener = new MagicWebSocketConnectListener() {
        @Override
        public void onOpen(ServerHandshake handshakedata) {
            socketHasErr = false;
            socketHasReconnect = false;
            LogTools.d(TAG, "websocket open");
            if (listener != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDanmuReceive(new WSNotification("danmu", new LiveDanMu("system_toast", mContext.getString(R.string._live_danmu_connected))));
                    }
                });
            }
        }

        @Override
        public void onMessage(final String message) {
            socketHasErr = false;
            socketHasReconnect = false;
            LogTools.d(TAG, "websocket onMessage:" + message);
            parentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The message type picks the branch: online count, danmu, state or gift.
                        // Unknown types are ignored, and a JSONException is printed and the
                        // message dropped.
                        final WSNotification liveMessage = new WSNotification(new JSONObject(message));
                        String type = liveMessage.type;
                        if ("online".equalsIgnoreCase(type)) {
                            // 在线人数
                            parentActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    viewInfo.setTopContent(getContext().getResources().getString(R.string._liveview_live_current, liveMessage.data.count));
                                }
                            });
                        } else if ("danmu".equalsIgnoreCase(type)) {
                            // 弹幕
                            if (!isForbiddenBarrage) {
                                // Appending "" turns the payload into a String; comments are drawn
                                // only when the switch is on, but the listener is told either way.
                                sendBulletToScreen(liveMessage.data.danmu.data + "");
                            }
                            if (listener != null) {
                                listener.onDanmuReceive(liveMessage);
                            }
                        } else if ("state".equalsIgnoreCase(type)) {
                            // 状态
                            String state = liveMessage.data.state;
                            // isFinished is set at once, so sends and gifts stop immediately; the
                            // finished screen appears 5000 ms later through Status_Finished.
                            if ("finish".equalsIgnoreCase(state)) {
                                // 结束
                                isFinished = true;
                                handler.sendEmptyMessageDelayed(Status_Finished, 5000);
                            } else if ("live".equalsIgnoreCase(state)) {
                                // Live again: clears the prompt and loading layers and resets the
                                // loading text for any later buffering.
                                layMGCSVideoPrompt.setVisibility(View.GONE);
                                layMGCSVideoLoading.setVisibility(View.GONE);
                                tvMGCSVideoLoadingPrompt.setText(R.string._live_state_loading);
                            } else if ("offline".equalsIgnoreCase(state)) {
                                // 离线
                                handler.sendEmptyMessageDelayed(Status_Offline, 5000);
                            } else if ("trans".equalsIgnoreCase(state)) {
                                // 正在转码
                                handler.sendEmptyMessage(Statue_Transforming);
                            }
                        } else if ("gift".equalsIgnoreCase(type)) {
                            // 礼物
                            if (TextUtils.isEmpty(liveMessage.data.gift.author.nickname)) {
                                // An empty nickname is replaced with the visitor label before
                                // drawing, so the listener also receives the substituted name.
                                liveMessage.data.gift.author.nickname = mContext.getString(R.string._text_visitor);
                            }
                            if (!isForbiddenBarrage) {
                                sendGiftToScreen(liveMessage.data.gift.author.nickname + mContext.getString(R.string._comment_gift_sent, liveMessage.data.gift.gift_num, liveMessage.data.gift.gift_name));
                            }
                            if (listener != null) {
                                listener.onDanmuReceive(liveMessage);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            LogTools.d(TAG, "websocket onclose:code:" + code + ";reason:" + reason);
            // The disconnected notice goes out only for the first close in an outage; socketHasErr
            // then stays true until the socket opens or delivers a message.
            if (listener != null && !socketHasErr) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDanmuReceive(new WSNotification("danmu", new LiveDanMu("system_toast", mContext.getString(R.string._live_danmu_disconnected))));
                    }
                });
            }
            socketHasErr = true;
            handler.sendEmptyMessageDelayed(Reconnect_Socket, 5000);
        }

        @Override
        public void onError(Exception ex) {
            LogTools.d(TAG, "websocket onError:" + ex.getMessage());
            if (listener != null && !socketHasErr) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDanmuReceive(new WSNotification("danmu", new LiveDanMu("system_toast", mContext.getString(R.string._live_danmu_disconnected))));
                    }
                });
            }
            socketHasErr = true;
            handler.sendEmptyMessageDelayed(Reconnect_Socket, 5000);

        }

        @Override
        public void onConnecting(int cnt) {
            // The reconnecting notice goes out once per attempt cycle; the flag is cleared again
            // on open or on a message.
            if (!socketHasReconnect) {
                if (listener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDanmuReceive(new WSNotification("danmu", new LiveDanMu("system_toast", mContext.getString(R.string._live_danmu_reconnecting))));
                        }
                    });
                }
                socketHasReconnect = true;
            }
        }
    };

    /**
     * Applies stream-state changes on the thread that created the view: finished, offline,
     * transcoding and player retry.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case Status_Finished:
                    layMGCSVideoLoading.setVisibility(View.GONE);
                    layMGCSVideoPrompt.setVisibility(View.VISIBLE);
                    tvMGSCVideoPrompt.setText(R.string._live_prompt_complete);
                    layMGCSVideoControllerBottom.setVisibility(GONE);
                    layMGCSVideoController.setVisibility(VISIBLE);
                    layMGCSVideoController.bringToFront();
                    btnlockScreen.setVisibility(GONE);
                    // Records the new state on the shared bean, then hides the speaker controls,
                    // since talking is no longer possible.
                    mVideoBean.state = "finish";

                    circular_speaker.setVisibility(View.GONE);
                    tv_speaker_crowd.setVisibility(GONE);
                    rl_speaker_menu.setVisibility(GONE);
                    break;
                case Status_Offline:
                    layMGCSVideoPrompt.setVisibility(View.GONE);
                    layMGCSVideoLoading.setVisibility(View.VISIBLE);
                    tvMGCSVideoLoadingPrompt.setText(R.string._live_state_offine);
                    break;
                // Reconnect_Player releases the player and replays rtmpUrl through startPlay.
                case Reconnect_Player:
                    reconnectPlayer();
                    break;
                case Statue_Transforming:
                    layMGCSVideoLoading.setVisibility(View.GONE);
                    layMGCSVideoPrompt.setVisibility(View.VISIBLE);
                    tvMGSCVideoPrompt.setText(R.string._live_prompt_transforming);
                    layMGCSVideoControllerBottom.setVisibility(GONE);
                    layMGCSVideoController.setVisibility(VISIBLE);
                    viewInfo.setVisibility(View.GONE);
                    layMGCSVideoController.bringToFront();
                    btnlockScreen.setVisibility(GONE);
                    mVideoBean.state = "trans";

                    circular_speaker.setVisibility(View.GONE);
                    tv_speaker_crowd.setVisibility(GONE);
                    rl_speaker_menu.setVisibility(GONE);
                    break;
                default:
                    break;
            }
        }
    };

    private AsyncImageView aiv_video_cover;

    private MediaBean mVideoBean;

    /**
     * Returns false after posting Statue_Transforming when the bean is neither recorded video nor
     * live. Recorded video auto-plays only when not on 2G and when the Wi-Fi auto-play preference
     * is set; otherwise loading is hidden and the user presses play. The live branch only fills
     * the info and speaker button, so playback and the socket start through startPlay and
     * setVideoId or initBarrage.
     */
    public boolean setVideoBean(MediaBean videoBean) {
        mVideoBean = videoBean;
        if (mVideoBean.isStateVideo()) {
            view_progress.setVisibility(VISIBLE);
            viewInfo.setContent(
                    getContext().getResources().getString(R.string._liveview_vod_duration, TimeUtils.FormatSecond((int) mVideoBean.duration)),
                    getContext().getResources().getString(R.string._liveview_vod_vv, "" + mVideoBean.vv),
                    mVideoBean.author.photo
            );
            view_progress.setEnable(false);
            view_progress.setPlayState(false);
            // duration is in seconds here (FormatSecond formats it above), so it is scaled to
            // milliseconds: 95 gives 95000.
            view_progress.initInfo(mVideoBean.duration * 1000L);
            aiv_video_cover.setVisibility(GONE);
            // The cover stays hidden but is still loaded, so playComplete can show it later.
            aiv_video_cover.setAsyncCacheImage(mVideoBean.cover);


            circular_speaker.setVisibility(View.GONE);

            if (AndroidUtils.is2GMobileNetwork(getContext()) || !PrefrenceUtil.getAutoPlayInWifi(getContext())) {
                layMGCSVideoLoading.setVisibility(GONE);
            } else {
                initBarrage(mVideoBean.video_id, false);
                startPlay(mVideoBean.url.vod_url);
            }

        } else if (mVideoBean.isStateLive()) {
            view_progress.setVisibility(GONE);
            viewInfo.setContent(
                    getContext().getResources().getString(R.string._liveview_live_current, mVideoBean.online),
                    getContext().getResources().getString(R.string._liveview_live_start, new SimpleDateFormat("HH:mm").format(new Date((long) (mVideoBean.create_at * 1000.0)))),
                    mVideoBean.author.photo
            );
            aiv_video_cover.setVisibility(View.GONE);


            circular_speaker.setVisibility(View.VISIBLE);
            circular_speaker.setButtonColor(getResources().getColor(R.color.speaker_progressbar_circle_bg));
            circular_speaker.setImageDrawable(getResources().getDrawable(R.drawable.ic_speaker_colour_small));
        } else {
            handler.sendEmptyMessage(Statue_Transforming);
            return false;
        }
        return true;
    }

    public void release() {
        // Disconnects the websocket, releases the danmaku view and sets it to null, releases the
        // player, then empties both handlers so no delayed tick, sync or reconnect runs
        // afterwards.
        WSNotification.disconnect(mMagicWebSocketConnectListener);

        if (vvMGCSVideoBullet != null) {
            // 弹幕相关：release dispose
            mHandler.removeMessages(MSG_TYPE_DANMU_SYNC);
            vvMGCSVideoBullet.pause();
            vvMGCSVideoBullet.release();
            vvMGCSVideoBullet = null;
        }

        if (vvMGCSVideoVideo != null) {
            vvMGCSVideoVideo.release(true);
        }
        mHandler.removeCallbacksAndMessages(null);
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Remembers the URL for reconnects. On a 2G network it either asks through the confirm dialog,
     * or plays and shows the traffic tip for 3000 ms; otherwise it plays directly.
     */
    public void startPlay(String url) {
        rtmpUrl = url;
        if (AndroidUtils.is2GMobileNetwork(mContext)) {
            if (PrefrenceUtil.getIsShowDialogWarnNotWifi(parentActivity)) {
                showDialog(url);
            } else {
                doPlay(url);
                rlMGCNetworkTrafficCostTips.setVisibility(VISIBLE);
                // A new Handler on the calling thread runs only the tip-hiding task, independent
                // of the two shared handlers.
                new android.os.Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        rlMGCNetworkTrafficCostTips.setVisibility(GONE);
                    }
                }, 3000);
            }

        } else {
            doPlay(url);
        }
    }

    public void reconnectSocket() {
        LogTools.d(TAG, "reconnectSocket");
        WSNotification.connect(eventId, mMagicWebSocketConnectListener);
    }

    /**
     * Releases the current player before replaying rtmpUrl, so on 2G the warning dialog can appear
     * again if its preference is still set.
     */
    public void reconnectPlayer() {
        LogTools.d(TAG, "reconnectPlayer");

        if (vvMGCSVideoVideo != null) {
            vvMGCSVideoVideo.release(true);
        }

        startPlay(rtmpUrl);
    }

    /**
     * Continue turns off future 2G warnings, plays and dismisses; the negative button finishes the
     * host activity. Showing it needs a FragmentActivity context.
     */
    private void showDialog(final String url) {
        if (dialog == null) {
            dialog = new ConfirmDialog();
        }
        dialog.setMessage(R.string._network_2g_tip_dialog).setPositiveButton(R.string._text_continue, new OnClickListener() {
            @Override
            public void onClick(View v) {
                PrefrenceUtil.putIsShowDialogWarnNotWifi(mContext, false);
                doPlay(url);
                dialog.dismiss();
            }
        }).setNegativeButton(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Activity) (mContext)).finish();
            }
        });
        dialog.show(((FragmentActivity) mContext).getSupportFragmentManager(), "2g_confirm");
    }

    /**
     * For recorded video that is playing or paused, rtime is replaced by the playback position in
     * seconds (83500 ms gives 83.5); otherwise the given rtime is sent. A null or unsuccessful
     * response is routed to loadDataError, so the callback always receives exactly one result.
     */
    public void sendBarrage(String event_id, String danmu, float rtime, final SendDanmuCallback callback) {
        if (mVideoBean.isStateVideo() && (vvMGCSVideoVideo.isPlaying() || vvMGCSVideoVideo.isPaused())) {
            int position = vvMGCSVideoVideo.getCurrentPosition();
            rtime = (float) (position / 1000.0);
        }
        LogTools.v(TAG, "rtime:" + rtime);
        DanMuEngine.send(event_id, danmu, rtime, new OnRequestListener<EmptyResponse>() {
            @Override
            public void loadDataSuccess(EmptyResponse t) {
                if (t == null || !t.isSuccess()) {
                    loadDataError(null);
                    return;
                }
                if (callback != null) {
                    callback.sendResult(true);
                }
            }

            @Override
            public void loadDataError(Throwable t) {
                if (callback != null) {
                    callback.sendResult(false);
                }
            }
        });
    }

    public interface SendDanmuCallback {
        void sendResult(boolean result);
    }

    /**
     * Pauses the video, danmaku and sync loop together so the comments do not keep scrolling over
     * a frozen picture.
     */
    public void pause() {
        vvMGCSVideoVideo.pause();
        view_progress.setPlayState(false);
        mHandler.removeMessages(MSG_TYPE_DANMU_SYNC);
        vvMGCSVideoBullet.pause();
    }

    /**
     * startTime is recorded only on the first start. The progress tick is removed before
     * re-sending so only one tick loop runs. The 200 ms MSG_TYPE_DANMU_RESUME restarts the sync
     * loop once the danmaku is prepared.
     */
    public void start() {
        if (startTime == 0) {
            startTime = System.currentTimeMillis();
        }

        vvMGCSVideoVideo.start();
        vvMGCSVideoBullet.resume();

        mHandler.sendEmptyMessageDelayed(MSG_TYPE_DANMU_RESUME, 200);
        mHandler.removeMessages(PROGRESS_CHANGED);
        mHandler.sendEmptyMessage(PROGRESS_CHANGED);

        view_progress.setPlayState(true);
        if (listener != null) {
            listener.onPlayStart(this);
        }
    }

    public void stop() {
        vvMGCSVideoVideo.stopPlayback();
    }

    /**
     * 重新开始播放直播
     */
    public void reStart() {
        if (rtmpUrl != null) {
            startPlay(rtmpUrl);
        }
    }

    public boolean isFullScreen() {
        return isFullScreen;
    }

    /**
     * Timed work for the UI: progress ticks, auto-hide, deferred resizes and the danmaku sync loop
     * with its prepared, resume and seek-complete entry points.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case PROGRESS_CHANGED:
                    int position = vvMGCSVideoVideo.getCurrentPosition();
                    // Reschedules only while playing, so the tick stops on pause or completion
                    // until start() or onPrepared sends it again.
                    if (vvMGCSVideoVideo.isPlaying()) {
                        int buffer = vvMGCSVideoVideo.getBufferPercentage();
                        view_progress.setProgress(position, buffer);
                        sendEmptyMessageDelayed(PROGRESS_CHANGED, 1000);
                    }
                    break;
                case MSG_TYPE_DANMU_SYNC:
                    // Every 1500 ms: if the video position has not moved since the last tick, the
                    // danmaku pauses; if the danmaku clock drifts more than 2000 ms, it is seeked.
                    // Example: video at 10000 with timer at 7500 gives a drift of 2500 and a seek,
                    // while a timer at 9000 gives 1000 and none. When the video is not playing,
                    // the danmaku pauses. The loop reschedules itself either way until its
                    // messages are removed.
                    if (vvMGCSVideoVideo != null && vvMGCSVideoVideo.isPlaying()) {
                        if (mTimer != null) {
                            long current = vvMGCSVideoVideo.getCurrentPosition();
                            if (mLastTime == current) {
                                vvMGCSVideoBullet.pause();
                            }
                            long sub = current - mTimer.currMillisecond;
                            if (Math.abs(sub) > 2000) {
                                vvMGCSVideoBullet.seekTo(current);
                            }
                            mLastTime = vvMGCSVideoVideo.getCurrentPosition();
                        }
                    } else {
                        vvMGCSVideoBullet.pause();
                    }
                    sendEmptyMessageDelayed(MSG_TYPE_DANMU_SYNC, 1500);
                    break;
                case MSG_TYPE_DANMU_RESUME:
                    // Resumes only a prepared danmaku view; an unprepared one is started later by
                    // MSG_TYPE_DANMU_PREPARED.
                    if (vvMGCSVideoBullet.isPrepared()) {
                        vvMGCSVideoBullet.resume();
                        sendEmptyMessageDelayed(MSG_TYPE_DANMU_SYNC, 500);
                    }
                    break;
                case HIDE_CONTROLER:
                    hideController();
                    break;
                case MSG_TYPE_DANMU_PREPARED:
                    // A prepared danmaku is seeked to the video position, otherwise it is started
                    // there; if the video is not playing yet, nothing happens here.
                    if (vvMGCSVideoVideo != null && vvMGCSVideoVideo.isPlaying()) {
                        if (vvMGCSVideoBullet.isPrepared()) {
                            vvMGCSVideoBullet.seekTo((long) vvMGCSVideoVideo.getCurrentPosition());
                        } else {
                            vvMGCSVideoBullet.start(vvMGCSVideoVideo.getCurrentPosition());
                        }
                        sendEmptyMessageDelayed(MSG_TYPE_DANMU_SYNC, 200);
                    }
                    break;
                case MSG_TYPE_DANMU_SEEK_COMPLETE:
                    // Polls every 100 ms until the video plays again after a seek, then aligns the
                    // danmaku and resumes syncing.
                    if (vvMGCSVideoVideo != null && vvMGCSVideoVideo.isPlaying()) {
                        vvMGCSVideoBullet.seekTo((long) vvMGCSVideoVideo.getCurrentPosition());
                        sendEmptyMessageDelayed(MSG_TYPE_DANMU_SYNC, 1500);
                    } else {
                        sendEmptyMessageDelayed(MSG_TYPE_DANMU_SEEK_COMPLETE, 100);
                    }
                    break;
                case RESIZE_PLAYER:
                    resizePlayer(msg.arg1, msg.arg2);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Puts back the loading, prompt and controller layers that the finished and transcoding states
     * change.
     */
    public void resetPlayerLayout() {
        layMGCSVideoLoading.setVisibility(VISIBLE);
        layMGCSVideoPrompt.setVisibility(GONE);
        layMGCSVideoControllerBottom.setVisibility(VISIBLE);
        layMGCSVideoController.setVisibility(VISIBLE);
    }


    /* ---------------------------talk -b---------------------------- */
    @Override
    public Handler getHandler() {
        // Callers receive the state handler, so messages they send with the public Status_ and
        // Reconnect_ codes go to its switch.
        return handler;
    }


    /**
     * Checks the microphone permission and, if missing, requests it with a rationale message; true
     * means recording can go ahead now.
     */
    public boolean checkAudioPermissions() {
        return PermissionUtils.checkAndRequestPermission((Activity) mContext, PermissionUtils.PERMISSION_AUDIO, PermissionUtils.PERMISSION_AUDIO_CODE, mContext.getResources().getString(R.string._rec_need_mic));
    }

    /* ---------------------------talk-e---------------------------- */

    class PluginedIjkLibLoader implements IjkLibLoader {
        /**
         * Native library loader handed to IjkMediaPlayer in initVideoView.
         */
        private Context mContext;
        private boolean isDynamicLoad;

        public PluginedIjkLibLoader(Context context, boolean isDynamicLoad) {
            mContext = context;
            this.isDynamicLoad = isDynamicLoad;
        }

        @Override
        public void loadLibrary(String libName) throws UnsatisfiedLinkError, SecurityException {
            // With dynamic loading, a name such as foo maps to libfoo.so in the app-private
            // pluginlib directory; otherwise the system library path is used.
            if (isDynamicLoad) {
                String libDir = mContext.getDir("pluginlib", Context.MODE_PRIVATE).getAbsolutePath();
                System.load(libDir + "/lib" + libName + ".so");
            } else {
                System.loadLibrary(libName);
            }
        }

    }

}
