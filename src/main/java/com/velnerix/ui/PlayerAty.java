/*
 * Shows one video or live stream, with the player on top and a two-tab pager below it for comments
 * and a gift ranking, plus like, collect, share, report and gift actions. The screen is first
 * drawn from the MediaBean in the intent. VideoEngine.getVideo then fetches fresh details, and
 * only after that is the bean handed to the player: a live stream starts playing, and a recorded
 * video is saved locally as a VideoObject. Actions that need a login call toLogin with a code, and
 * onEventLogin reruns the action when the EventBus result arrives. Like and collect results also
 * come back as events and update mVideoBean, while the player's fullscreen callbacks hide or
 * restore the surrounding views and resize the player.
 */
package com.velnerix.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velnerix.adapter.WXFragmentPagerAdapter;
import com.velnerix.application.VelnerixApp;
import com.velnerix.base.UserCenter;
import com.velnerix.bean.MediaBean;
import com.velnerix.magicsdk.core.Size;
import com.velnerix.bean.UserBean;
import com.velnerix.bean.VideoBeanResponse;
import com.velnerix.bean.WSNotification;
import com.velnerix.bean.event.LoginResultEvent;
import com.velnerix.bean.event.OptVideoResultEvent;
import com.velnerix.dynamicload.BasePluginFragmentActivity;
import com.velnerix.dynamicload.internal.WXIntent;
import com.velnerix.engine.CreditEngine;
import com.velnerix.engine.GiftEngine;
import com.velnerix.engine.TopicsEngine;
import com.velnerix.engine.VideoEngine;
import com.velnerix.huangfeng.R;
import com.velnerix.network.OnRequestListener;
import com.velnerix.pojo.VideoObject;
import com.velnerix.ui.base.BaseLoadingAty;
import com.velnerix.ui.fragment.GiftTopFragment;
import com.velnerix.ui.fragment.VideoCommentFragment;
import com.velnerix.util.AndroidUtils;
import com.velnerix.util.CommonUnity;
import com.velnerix.util.LogTools;
import com.velnerix.util.PermissionUtils;
import com.velnerix.util.StringUtils;
import com.velnerix.util.UiUtils;
import com.velnerix.widget.DragTopLayout;
import com.velnerix.widget.PagerSlidingTabStrip;
import com.velnerix.widget.VideoAuthorInfoView;
import com.velnerix.widget.WXEditText;
import com.velnerix.widget.dialog.GiftSendDialog;
import com.velnerix.widget.dialog.ReportDialog;
import com.velnerix.widget.dialog.ShareDialog;
import com.velnerix.widget.video.MagicLivePlayer;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Registered as the MagicLivePlayer listener in initData, so the player reports fullscreen
 * switches, back presses and incoming danmu to this activity.
 */
public class PlayerAty extends BaseLoadingAty implements MagicLivePlayer.MagicLivePlayerListener {

    private static final String TAG = "PlayerAty";

    public static final String KEY_VIDEO_ID = "video_id";
    /**
     * Intent extra carrying the Serializable MediaBean that initData and onNewIntent read.
     */
    public static final String KEY_VIDEO_BEAN = "video_bean";

    /**
     * Launches only from a BasePluginFragmentActivity, through its startPluginActivity with a
     * WXIntent built for this app's package; any other Context makes this call do nothing.
     */
    public static void start(Context ctx, MediaBean videoBean) {
        if (ctx instanceof BasePluginFragmentActivity) {
            WXIntent intent = new WXIntent(VelnerixApp.getLocaPackageName(), PlayerAty.class);
            intent.putExtra(KEY_VIDEO_BEAN, videoBean);
            ((BasePluginFragmentActivity) ctx).startPluginActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subscription lasts until onDestroy, so login, like and collect events still reach
        // this activity while it is stopped in the background.
        EventBus.getDefault().register(that);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(that);
    }

    @Override
    protected boolean hasFragment() {
        return false;
    }

    /**
     * Comment length cap. It is set as the edit box's max length and checked again in
     * submitComment, where 51 characters are refused and 50 pass.
     */
    private static final int MAX_COUNT = 50;

    /**
     * Copied from mVideoBean.video_id in initData and onNewIntent. getVideoInfo, sendBarrage,
     * doCollect and doLike all key their requests on it.
     */
    private String mVideoId;
    /**
     * Starts as the intent's bean and is replaced by the server copy in getVideoInfo.
     * onEventVideoOpt then changes it in place.
     */
    private MediaBean mVideoBean;
    /**
     * Makes onResume skip the player restart on the first resume after creation, and again on the
     * first resume after onNewIntent switches videos.
     */
    private boolean isFirstResumed = true;

    private TextView tv_video_title;

    private MagicLivePlayer playMGCLive;
    private DragTopLayout drag_layout;

    private VideoAuthorInfoView layout_video_author_info;

    private LinearLayout ll_like;
    private LinearLayout ll_collect;
    private LinearLayout ll_share;
    private TextView tv_report;

    private ImageView iv_collect;
    private TextView tv_praise_count;

    private View docommentlayout;
    private WXEditText etComment;
    private Button btnSubmitComment;
    private OnRequestListener submitCommentRequestListener;

    private PagerSlidingTabStrip indicator;
    private ViewPager viewPager;

    private RelativeLayout drag_content_view;
    private LinearLayout ll_opt;

    private ImageButton ibn_gift;

    /**
     * True when the video is not vertical. It is set from the bean in initData and getVideoInfo,
     * chooses landscape in onFullscreen and picks the 16:9 base in calcPlayerSize.
     */
    private boolean isLand;

    @Override
    protected View onCreateView(Bundle savedInstanceState) {
        return getLayoutInflater().inflate(R.layout.activity_player, null);
    }

    /**
     * Both fragments are created in setupViewPager, which runs only after initData has passed its
     * parameter check.
     */
    private VideoCommentFragment videoCommentFragment;
    private GiftTopFragment giftTopFragment;

    private ShareDialog shareDialog;
    /**
     * One dialog shared by showGiftSendView and showGiftView.
     */
    private GiftSendDialog giftSendDialog;

    private String[] tabTitles;

    @Override
    public void initView() {
        super.initView();
        tv_video_title = (TextView) findViewById(R.id.tv_video_title);
        playMGCLive = (MagicLivePlayer)findViewById(R.id.playMGCLive);
        drag_layout = (DragTopLayout) findViewById(R.id.drag_layout);
        drag_layout.setOverDrag(false);

        ll_like = (LinearLayout) findViewById(R.id.ll_like);
        ll_collect = (LinearLayout) findViewById(R.id.ll_collect);
        ll_share = (LinearLayout) findViewById(R.id.ll_share);
        tv_report = (TextView)findViewById(R.id.tv_report);
        tv_praise_count = (TextView) findViewById(R.id.tv_praise_count);
        iv_collect = (ImageView) findViewById(R.id.iv_collect);

        docommentlayout = findViewById(R.id.docommentlayout);
        etComment = (WXEditText) findViewById(R.id.et_comment);
        btnSubmitComment = (Button) findViewById(R.id.btn_submit_comment);
        // The button starts hidden. The keyboard's send action, set below, reaches submitComment
        // without it.
        btnSubmitComment.setVisibility(View.GONE);
        ibn_gift = (ImageButton) findViewById(R.id.ibn_gift);
        viewPager = (ViewPager) this.findViewById(R.id.view_pager);
        indicator = (PagerSlidingTabStrip) this.findViewById(R.id.indicator);
        drag_content_view = (RelativeLayout) this.findViewById(R.id.drag_content_view);
        ll_opt = (LinearLayout) this.findViewById(R.id.ll_opt);
        top_view = (LinearLayout) this.findViewById(R.id.top_view);

        viewInputMask = findViewById(R.id.viewInputMask);
        // The mask is optional in the layout. It is brought to the front and made clickable so
        // that a tap outside the keyboard lands in onClick, which hides the keyboard.
        if (viewInputMask != null) {
            viewInputMask.setClickable(true);
            viewInputMask.bringToFront();
            viewInputMask.setOnClickListener(this);
        }

        layout_video_author_info = (VideoAuthorInfoView) findViewById(R.id.layout_video_author_info);

        btnSubmitComment.setOnClickListener(this);
        etComment.setOnClickListener(this);
        etComment.setMaxLength(MAX_COUNT);
        etComment.setLengthLimitEnableView(btnSubmitComment, 1);
        etComment.setHint(R.string._live_danmu_hint);
        etComment.setImeOptions(EditorInfo.IME_ACTION_SEND);
        // The send action is consumed after submitting. Returning false for any other action
        // leaves it to the default editor handling.
        etComment.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    submitComment();
                    return true;
                }
                return false;
            }
        });

        ll_like.setOnClickListener(this);
        ll_collect.setOnClickListener(this);
        ll_share.setOnClickListener(this);
        tv_report.setOnClickListener(this);
        ibn_gift.setOnClickListener(this);
    }

    private void submitComment() {
        // Checks run in this order: blank or whitespace-only text, length over MAX_COUNT, login,
        // then a finished live. A missing login resumes this after logging in.
        String content = etComment.getText().toString();
        if(content==null || content.trim().equals("")) {
            CommonUnity.showToast(that, R.string._Danmu_Must_Not_Empty);
            return;
        }
        if(content.length()>MAX_COUNT) {
            CommonUnity.showToast(that, R.string._Danmu_Length_Limit);
            return;
        }
        if (!UserCenter.isLogin()) {
            toLogin(LoginResultEvent.VideoDetailsaty_SubmitComment);
            return;
        }
        if(playMGCLive!=null && playMGCLive.getIsFinished()) {
            // The typed text is discarded and the keyboard closed, because no danmu can be sent to
            // a finished stream.
            etComment.setText("");
            hideKeyboard(etComment);
            CommonUnity.showToast(that, R.string._live_error_live_finish);
            return;
        }
        submitComment(content);
    }

    /** 以弹幕形式发送评论 */
    private void submitComment(String msg) {
        setLoadingView();
        if(playMGCLive!=null) {
            playMGCLive.sendBarrage(mVideoId, msg, -1.0F, new MagicLivePlayer.SendDanmuCallback() {
                @Override
                public void sendResult(boolean isSuccess) {
                    hideLoadingView();
                    // Runs on success and failure alike, so the button never stays disabled after
                    // a send attempt.
                    btnSubmitComment.setEnabled(true);
                    if (isSuccess) {
                        // For recorded video, the comment fragment gets the bean again after a
                        // successful send so it can reload.
                        if(mVideoBean.isStateVideo()) {
                            videoCommentFragment.updateMediaBean(mVideoBean);
                        }
                        etComment.setText("");
                        hideKeyboard(etComment);
                    } else {
                        showToast(R.string._live_danmu_send_fail);
                    }
                }
            });
        }
    }

    @Override
    public void initData() {
        super.initData();
        // Read before setupViewPager because the pager adapter takes these titles. Their order has
        // to match the fragment order there.
        tabTitles = getResources().getStringArray(R.array._player_tab_title);

        mVideoBean = (MediaBean)getIntent().getSerializableExtra(KEY_VIDEO_BEAN);
        // The author is required because setupViewPager reads author.user_id. Without a bean or an
        // author the activity shows an error toast and closes.
        if (mVideoBean == null || mVideoBean.author==null) {
            UiUtils.showToast(that,R.string._error_parameter);
            finish();
            return;
        }
        mVideoId = mVideoBean.video_id;
        isLand = !mVideoBean.isOrientationVertical();

        // Set before getVideoInfo can start playback, so fullscreen and danmu callbacks always
        // find the listener in place.
        playMGCLive.setListener(this);

        // The player starts out filling its container. The 16:9 size is only applied on leaving
        // fullscreen.
        resizePlayer(true);
        updateView(mVideoBean);
        setupViewPager(mVideoBean.author);
        // Bound after the adapter is set, since the tab strip reads its tabs from the pager's
        // adapter.
        indicator.setViewPager(viewPager);

        // Playback does not start here. It waits for the server's response in getVideoInfo.
        getVideoInfo();
        setTitle(mVideoBean.isStateLive() ? R.string._text_live : R.string._play_title_vod);
    }

    /** 调整播放窗口大小：true-铺满；false-按屏幕计算 16:9 */
    private void resizePlayer(boolean fullscreen) {
        // In fullscreen both the container and the player match their parent. Otherwise the player
        // gets a fixed pixel size from calcPlayerSize.
        if(fullscreen) {
            FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            top_view.setLayoutParams(flp);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
            playMGCLive.setLayoutParams(lp);
        } else {
            // Only reached with fullscreen false, so calcPlayerSize always takes its 16:9 branch
            // from here.
            Size playerSize = calcPlayerSize(fullscreen);
            updateViewSize(playMGCLive, playerSize.width, playerSize.height);
            LogTools.i(TAG, "resizePlayer: fullscreen:"+fullscreen+", playerSize:"+playerSize.width+"x"+playerSize.height);
        }
    }
    /**
     * Container around the player. It is given FrameLayout params: match parent in fullscreen,
     * wrap content otherwise.
     */
    private LinearLayout top_view;

    /** 根据屏幕尺寸计算播放窗口大小：全屏时铺满，否则按 16:9 */
    public Size calcPlayerSize(boolean fullscreen) {
        // Screen pixels as reported for the current orientation, so width and height swap when the
        // device rotates.
        Size screenSize = new Size(AndroidUtils.getScreenSize(that).widthPixels,
                AndroidUtils.getScreenSize(that).heightPixels);
        LogTools.v(TAG, "screenSize:w="+screenSize.width+",h="+screenSize.height);
        if (fullscreen) {
            LogTools.v(TAG, "fullscreen:w="+screenSize.width+",h="+screenSize.height);
            // Both fields become the MATCH_PARENT layout constant rather than a pixel count. The
            // result is only meant for layout params.
            screenSize.height = ViewGroup.LayoutParams.MATCH_PARENT;
            screenSize.width = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            // The base is always the shorter screen side. On 1080x1920 portrait the result is
            // 1080x607 (1080 * 9 / 16 = 607.5, truncated), and a 1920x1080 landscape screen also
            // gives 1080x607.
            if(isLand) {
                LogTools.e(TAG, "island:w="+screenSize.width+",h="+screenSize.height);
                if (screenSize.height > screenSize.width) {
                    screenSize = new Size(screenSize.width, (int) (screenSize.width * 9.0f / 16.0f));
                } else {
                    screenSize = new Size(screenSize.height, (int) (screenSize.height* 9.0f / 16.0f));
                }
            } else {
                // Non-landscape video always uses the screen width. A 1080-wide portrait screen
                // gives 1080x607, and a 1920x1080 landscape screen gives 1920x1080.
                screenSize = new Size(screenSize.width, (int) (screenSize.width * 9.0f / 16.0f));
            }
        }
        return screenSize;
    }

    /**
     * The container shrinks to wrap the player, then the player's own params get the given size.
     * The cast expects the view's existing params to be LinearLayout ones, and a view with no
     * params gets new ones.
     */
    public void updateViewSize(View view, int width, int height) {
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        top_view.setLayoutParams(flp);

        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
        if (lp == null) {
            lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        lp.width = width;
        lp.height = height;
        view.setLayoutParams(lp);
    }

    /**
     * A null bean leaves the views unchanged. updateVideoTitle reads mVideoBean rather than this
     * argument, so each caller here assigns mVideoBean first.
     */
    void updateView(final MediaBean video) {
        if (video != null) {
            ibn_gift.setVisibility(View.VISIBLE);
            updateCollect(video.favored);
            updateLike(video.like_count, video.liked);
            updateVideoTitle(video.title);
            if (video.author != null) {
                layout_video_author_info.updateView(video.author);
            }
        }
    }

    /**
     * The comment tab is index 0 and the gift ranking index 1. The page listener below and
     * onFullscreen both depend on this order to decide when to show the comment bar.
     */
    private void setupViewPager(UserBean userBean) {
        ArrayList<Fragment> fragmentsList = new ArrayList<Fragment>();
        videoCommentFragment = VideoCommentFragment.newInstance(mVideoBean);
        fragmentsList.add(videoCommentFragment);

        giftTopFragment = GiftTopFragment.newInstance(userBean.user_id);
        fragmentsList.add(giftTopFragment);

        WXFragmentPagerAdapter<Fragment> pagerAdapter = new WXFragmentPagerAdapter<>(getSupportFragmentManager(), fragmentsList);
        pagerAdapter.setTitles(tabTitles);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int i) {
                // 只在评论TAB显示输入栏
                if (i == 0) {
                    docommentlayout.setVisibility(View.VISIBLE);
                } else {
                    docommentlayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
    }

    private void getVideoInfo() {
        VideoEngine.getVideo(mVideoId, new OnRequestListener<VideoBeanResponse>() {

            @Override
            public void loadDataSuccess(VideoBeanResponse t) {
                // Hidden first on every path, because each outcome either shows content or closes
                // the activity.
                hideLoadingView();

                if (t != null) {
                    String msg;
                    if (t.isSuccess() && t.data != null) {
                        // A video the server marks as not visible is treated as offline. The toast
                        // explains this and the activity closes.
                        if (t.data.visible) {
                            mVideoBean = t.data;
                            isLand = !mVideoBean.isOrientationVertical();

                            // Orientation can change with the fresh bean, so isLand is recomputed
                            // above and the player is reset to fill its container.
                            resizePlayer(true);

                            setTitle(mVideoBean.isStateLive() ? R.string._text_live : R.string._play_title_vod);

                            updateView(mVideoBean);
                            // When the player refuses the bean, nothing more happens: there is no
                            // playback, no fragment update and no error toast.
                            if (!playMGCLive.setVideoBean(mVideoBean)) {
                                return;
                            }
                            // Live: the barrage channel for this id is set up before the RTMP
                            // stream starts. Recorded video is not started here and is only stored
                            // locally through VideoObject.
                            if (mVideoBean.isStateLive()) {
                                videoCommentFragment.updateMediaBean(mVideoBean);
                                playMGCLive.initBarrage(mVideoId, true);
                                playMGCLive.startPlay(mVideoBean.url.rtmp_url);
                            } else if(mVideoBean.isStateVideo()) {
                                videoCommentFragment.updateMediaBean(mVideoBean);
                                VideoObject videoObject = new VideoObject(mVideoBean);
                                videoObject.insertOrUpdate();
                            }

                            return;
                        } else {
                            msg = getString(R.string._video_info_get_offline);
                        }
                    } else if (!StringUtils.isEmpty(t.errmsg)) {
                        msg = t.errmsg;
                    } else {
                        msg = getString(R.string._video_info_get_not_exist);
                    }
                    notifyError(msg);
                } else {
                    // A null response goes through the same path as a network failure, with the
                    // generic failure message.
                    loadDataError(null);
                }
            }

            @Override
            public void loadDataError(Throwable t) {
                hideLoadingView();
                notifyError(getString(R.string._video_info_get_failure));
            }

            private void notifyError(String msg) {
                showToast(msg);
                // Every error path ends the activity after the toast.
                finish();
            }
        });
    }

    private void updateCollect(boolean isCollected) {
        iv_collect.setSelected(isCollected);
    }

    private void updateLike(int num, boolean isLiked) {
        tv_praise_count.setSelected(isLiked);
        // The raw count is passed through CreditEngine.getCredit4Show for display; the selected
        // state marks whether the current user has liked it.
        tv_praise_count.setText(CreditEngine.getCredit4Show(num));
    }

    private void updateVideoTitle(String title) {
        if (mVideoBean.topics != null && !mVideoBean.topics.isEmpty()) {
            // Topics become clickable spans followed by the title. LinkMovementMethod makes the
            // spans respond to taps, and setFocusable(false) afterwards keeps the view out of
            // focus, since setting a movement method makes it focusable.
            tv_video_title.setText(TopicsEngine.getTopicsCharSequence(mVideoBean.topics,this));
            tv_video_title.setMovementMethod(LinkMovementMethod.getInstance());
            tv_video_title.setFocusable(false);
            if(!TextUtils.isEmpty(mVideoBean.title))
                tv_video_title.append(mVideoBean.title);
        } else {
            tv_video_title.setText(mVideoBean.title);
        }
    }

    /**
     * Shown while the comment box is being edited and hidden again by hideKeyboard.
     */
    private View viewInputMask;

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.viewInputMask:
                hideKeyboard(etComment);
                break;
            case R.id.ll_like:
                if (UserCenter.isLogin()) {
                    doLike();
                } else {
                    toLogin(LoginResultEvent.VideoDetailsaty_DoLike);
                }
                break;

            case R.id.ll_collect:
                if (UserCenter.isLogin()) {
                    doCollect();
                } else {
                    toLogin(LoginResultEvent.VIDEODETAILSATY_DOCOLLECT);
                }
                break;

            case R.id.ll_share:
                showShareView();
                break;

            case R.id.tv_report:
                doReport();
                break;

            case R.id.et_comment:
                if (mVideoBean == null) {
                    return;
                }
                // Not logged in, the box gets focus once the login succeeds. When logged in,
                // the mask is shown before the focus request.
                if (!UserCenter.isLogin()) {
                    toLogin(LoginResultEvent.VIDEODETAILSATY_DOCOMMENT);
                } else {
                    if (viewInputMask != null) {
                        viewInputMask.setVisibility(View.VISIBLE);
                    }
                    etComment.requestFocus();
                }
                break;
            case R.id.ibn_gift:
                // Gifts are refused once the player reports the stream finished.
                if(playMGCLive.getIsFinished()) {
                    Toast.makeText(that,R.string._live_error_live_gift_finish, Toast.LENGTH_SHORT).show();
                    return;
                }
                showGiftSendView();
                break;

            case R.id.btn_submit_comment:
                // Login is checked here and again inside submitComment; either check resumes the
                // send after logging in.
                if (UserCenter.isLogin()) {
                    submitComment();
                } else {
                    toLogin(LoginResultEvent.VideoDetailsaty_SubmitComment);
                }
                break;
        }
    }

    public void showShareView() {
        if (mVideoBean != null) {
            // Created on first use and reused, with the current bean set as the share object each
            // time.
            if (shareDialog == null) {
                shareDialog = new ShareDialog();
            }
            shareDialog.setShareObject(mVideoBean).show(that);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventLogin(LoginResultEvent e) {
        if (!e.isSuccess) {
            return;
        }
        // The codes here match the ones passed to toLogin, so a successful login resumes the
        // action that asked for it: collect, like, send comment, focus the comment box, or
        // the player's own danmu. A failed login drops the action.
        switch (e.login_result_callback) {
            case LoginResultEvent.VIDEODETAILSATY_DOCOLLECT:
                doCollect();
                break;

            case LoginResultEvent.VideoDetailsaty_DoLike:
                doLike();
                break;

            case LoginResultEvent.VideoDetailsaty_SubmitComment:
                submitComment();
                break;

            case LoginResultEvent.VIDEODETAILSATY_DOCOMMENT:
                etComment.requestFocus();
                break;

            case LoginResultEvent.LiveRoom_SendDanmu:
                playMGCLive.doSubmitComment();
                break;

            default:
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventVideoOpt(OptVideoResultEvent e) {

        // The collect types set or clear the favourite, the like types the like. The like count is
        // adjusted by one locally instead of being fetched again, so the shown count follows these
        // events only.
        switch (e.type) {
            case OptVideoResultEvent.Type_Collect_Submit:
                mVideoBean.favored = true;
                updateCollect(true);
                return;

            case OptVideoResultEvent.Type_Collect_Cancel:
                mVideoBean.favored = false;
                updateCollect(false);
                return;

            case OptVideoResultEvent.Type_Like_Submit:
                mVideoBean.liked = true;
                mVideoBean.like_count = mVideoBean.like_count + 1;
                updateLike(mVideoBean.like_count, true);
                return;

            case OptVideoResultEvent.Type_Like_Cancel:
                mVideoBean.liked = false;
                // The count is moved by one per event. A like turns 3 into 4, and a later cancel
                // brings it back to 3.
                mVideoBean.like_count = mVideoBean.like_count - 1;
                updateLike(mVideoBean.like_count, false);
                return;

            default:
                break;
        }
    }

    /**
     * Subscribed by type Boolean with EventBus's default POSTING mode. Any Boolean posted on the
     * default bus sets the drag layout's touch mode, on the poster's thread.
     */
    @Subscribe
    public void onEventDragTouchMode(Boolean b) {
        drag_layout.setTouchMode(b);
    }

    /**
     * Only sends the request, chosen by the current favored flag. mVideoBean and the icon change
     * when the matching OptVideoResultEvent arrives. Callers reach this only when logged in, since
     * UserCenter.user() is read here.
     */
    private void doCollect() {
        if (mVideoBean != null) {
            if (mVideoBean.favored) {
                VideoEngine.cancelCollect(that, UserCenter.user().ut, mVideoId);
            } else {
                VideoEngine.doCollect(that, UserCenter.user().ut, mVideoId);
            }
        }
    }

    /**
     * Same pattern as doCollect: the liked flag picks like or unlike, and the count changes only
     * through onEventVideoOpt.
     */
    private void doLike() {
        if (mVideoBean != null) {
            if (mVideoBean.liked) {
                VideoEngine.doUnlike(that, UserCenter.user().ut, mVideoId);
            } else {
                VideoEngine.doLike(that, UserCenter.user().ut, mVideoId);
            }
        }
    }

    /**
     * LoginAty receives the code, and onEventLogin switches on that code when the result comes
     * back.
     */
    public void toLogin(int value) {
        LoginAty.start(that, value);
    }

    public void showGiftSendView() {
        if (mVideoBean != null) {
            // The dialog is created once and then reused, so the gift source is fixed by whichever
            // of this method (GIFT_FROM_VIDEO) and showGiftView (GIFT_FROM_LIVE) creates it first.
            if(giftSendDialog==null) {
                giftSendDialog = new GiftSendDialog();
                giftSendDialog.setGiftFrom(GiftEngine.GIFT_FROM_VIDEO);
            }
            giftSendDialog.setTargetId(mVideoBean.video_id);
            if(mVideoBean.author!=null)
                giftSendDialog.setAuthorId(mVideoBean.author.user_id);
            giftSendDialog.show(that);
        }
    }

    public void showGiftView() {
        if (mVideoBean != null) {
            if (giftSendDialog == null) {
                giftSendDialog = new GiftSendDialog();
                giftSendDialog.setGiftFrom(GiftEngine.GIFT_FROM_LIVE);
            }
            giftSendDialog.setTargetId(mVideoId);
            if(mVideoBean.author!=null)
                giftSendDialog.setAuthorId(mVideoBean.author.user_id);
            giftSendDialog.show(that);
        }
    }

    /**
     * A new dialog is created for every report, carrying the current video id.
     */
    private void doReport() {
        if(mVideoBean!=null) {
            new ReportDialog().setVideoId(mVideoBean.video_id).show(that);
        }
    }


    @Override
    public boolean wouldFullscreen(MagicLivePlayer player, boolean fullscreen) {
        // Every fullscreen request from the player is accepted.
        return true;
    }

    @Override
    public void onFullscreen(MagicLivePlayer player, boolean fullscreen, boolean isOrientationSensor) {
            // Entering fullscreen follows the sensor when asked, or locks to landscape for
            // landscape video. A portrait video with no sensor request keeps its current
            // orientation. Everything around the player is hidden and dragging disabled.
            if (fullscreen) {
                if(isOrientationSensor) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                } else if (isLand) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                getNavigationBar().setVisibility(View.GONE);
                docommentlayout.setVisibility(View.GONE);
                if(viewInputMask != null) {
                    viewInputMask.setVisibility(View.GONE);
                }
                drag_layout.setCanScroll(false);
                layout_video_author_info.setVisibility(View.GONE);
                tv_video_title.setVisibility(View.GONE);
                drag_content_view.setVisibility(View.GONE);
                ll_opt.setVisibility(View.GONE);
                hideKeyboard(etComment);
                resizePlayer(fullscreen);
            } else {
                // Leaving fullscreen always forces portrait. The comment bar is restored only when
                // the comment tab is selected, the same rule as the page listener.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                getNavigationBar().setVisibility(View.VISIBLE);
                if (viewPager.getCurrentItem() == 0) {
                    docommentlayout.setVisibility(View.VISIBLE);
                } else {
                    docommentlayout.setVisibility(View.GONE);
                }
                drag_layout.setCanScroll(true);
                layout_video_author_info.setVisibility(View.VISIBLE);
                tv_video_title.setVisibility(View.VISIBLE);
                drag_content_view.setVisibility(View.VISIBLE);
                ll_opt.setVisibility(View.VISIBLE);
                // With fullscreen false this applies the 16:9 size from calcPlayerSize rather than
                // filling the screen.
                resizePlayer(fullscreen);

                if(mVideoBean!=null && mVideoBean.isStateVideo()) {
                    videoCommentFragment.updateMediaBean(mVideoBean);
                }
            }
    }

    /**
     * 关闭键盘
     */
    private void hideKeyboard(EditText et) {
        // Any exception is swallowed. The mask is hidden only when the input method manager was
        // obtained.
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
                if(viewInputMask != null)
                    viewInputMask.setVisibility(View.GONE);
            }
        } catch (Exception ignored) {

        }
    }

    @Override
    public void onPlayStart(MagicLivePlayer player) {

    }

    @Override
    public void onPlayStop(MagicLivePlayer player) {

    }

    @Override
    public void onBackClicked() {
        // Back first leaves fullscreen, and only a back press outside fullscreen closes the
        // activity.
        if(playMGCLive.isFullScreen()) {
            playMGCLive.setFullScreen(false);
        } else {
            finish();
        }
    }

    @Override
    public void onDanmuReceive(WSNotification wsn) {
        // Danmu can arrive before setupViewPager has created the fragment, hence the null check.
        if(videoCommentFragment!=null)
            videoCommentFragment.updateChatContent(wsn);
    }

    @Override
    public void onReportClicked() {

    }

    @Override
    public void onStop() {
        super.onStop();
        if(playMGCLive!=null) {
            // Paired with onResume: the player is stopped on every stop and restarted on every
            // resume except the first.
            playMGCLive.stop();
        }
    }

    private int retryCount;
    private static final int MaxRetryCount = 2;

    @Override
    public void onResume() {
        super.onResume();
        LogTools.i(TAG, "onResume...");
        if (isFirstResumed) {
            isFirstResumed = false;
        } else {
            // A return from the background restarts playback and reopens the drag layout's top
            // view.
            playMGCLive.reStart();
            drag_layout.openTopView(false);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LogTools.i(TAG, "onNewIntent...");
        MediaBean vb = (MediaBean)intent.getSerializableExtra(KEY_VIDEO_BEAN);
        // Ignored when the intent has no bean or carries the video already shown. Otherwise the
        // screen switches to the new video.
        if(vb!=null && !mVideoId.equals(vb.video_id)) {
            // Stored so later getIntent calls return the new video's intent.
            setIntent(intent);

            mVideoBean = vb;
            mVideoId = mVideoBean.video_id;
            updateView(mVideoBean);
            // getVideoInfo below starts the new stream, so the next onResume must not also call
            // reStart.
            isFirstResumed = true;
            if(videoCommentFragment!=null)
                videoCommentFragment.updateMediaBean(mVideoBean);
            if(giftTopFragment!=null && mVideoBean.author!=null)
                giftTopFragment.updateAuthorId(mVideoBean.author.user_id);
            // The player layout is reset and retryCount cleared before the new video's details are
            // fetched.
            playMGCLive.resetPlayerLayout();
            retryCount = 0;
            getVideoInfo();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtils.verifyPermissions(grantResults);
    }

    public boolean checkAudioPermissions() {
        // Requests with PERMISSION_AUDIO_CODE; the string explains why the microphone is needed.
        return PermissionUtils.checkAndRequestPermission(that,
                PermissionUtils.PERMISSION_AUDIO,
                PermissionUtils.PERMISSION_AUDIO_CODE,
                getString(R.string._rec_need_mic));
    }
}
