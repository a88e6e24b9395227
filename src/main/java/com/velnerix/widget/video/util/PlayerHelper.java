/*
 * Plays one inline video at a time inside list cells, through a single shared helper that holds
 * the application context. initVideoView checks the network and the URL, tears down any earlier
 * player with clear, then builds a VideoTextureView on API 14 and up or a VideoView below it. It
 * puts that view in the cell's container, starts playback and hides the cell's overlays. The
 * current cell, mIsPlay and the two player fields are shared by clear, pause,
 * changeVideoInfoLayoutState and checkPosition. The caller passes the visible range to
 * checkPosition on scroll, so the player is cleared once its cell leaves the screen.
 */
package com.velnerix.widget.video.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnerix.bean.MediaBean;
import com.velnerix.huangfeng.R;
import com.velnerix.util.CommonUnity;
import com.velnerix.util.LogTools;
import com.velnerix.widget.video.MicroMediaController;
import com.velnerix.widget.video.VideoTextureView;
import com.velnerix.widget.video.VideoView;

/**
 * 播放工具类
 *
 */
public class PlayerHelper {

    /**
     * Created lazily by getInstance and kept for the process; it stores the application context
     * rather than the caller's, so it never holds on to an Activity.
     */
    private static PlayerHelper INSTANCE;
    private Context ctx;
    /**
     * Player used below API 14; initVideoView creates only one of this and mVideoTextureView per
     * start, and clear stops and nulls both.
     */
    private VideoView mVideoView;
    // 是否正在播放
    public boolean mIsPlay;
    // 当前正在播放的
    private VideoLayoutGroupCell mVideoLayoutGroupCell;
    //2.1，2.2版本使用
    /**
     * 是否独立播放，API版本低于11的手机默认为独立播放
     */
    public static boolean mIsIndependentPlay = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
    /**
     * 大于4.0版本的手机
     */
    public static boolean mIsICE_CREAM_SANDWICHabove = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;

    // 4.0以上版本使用的是textureview
    private VideoTextureView mVideoTextureView;

    /**
     * Null when nothing is playing, because clear resets it and only initVideoView sets it.
     */
    public VideoLayoutGroupCell getmVideoLayoutGroupCell() {
        return mVideoLayoutGroupCell;
    }

    private PlayerHelper(Context context) {
        this.ctx = context;
    }

    /**
     * Synchronized so two first calls cannot build two instances; after the first call the context
     * argument is only used for nothing, as the stored one is kept.
     */
    public static synchronized PlayerHelper getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new PlayerHelper(context.getApplicationContext());
        }
        return INSTANCE;
    }

    /**
     * 检查网络状态
     *
     * @param context
     * @return
     */
    public static boolean isNetworkAvailable(Context context) {
        // Stops at the first network whose type name is WIFI or mobile, in any letter case, and
        // that reports connected; any other type never counts, and a null ConnectivityManager
        // gives false.
        boolean ret = false;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return ret;
        }

        NetworkInfo netInfo[] = manager.getAllNetworkInfo();
        for (int i = 0; i < netInfo.length; i++) {
            NetworkInfo net = netInfo[i];
            if (net.getTypeName().toUpperCase().equals("WIFI") && net.isConnected()) {
                ret = true;
                break;
            }else if (net.getTypeName().equalsIgnoreCase("mobile") && net.isConnected()) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * Precondition: videoItem.url must be non-null, since vod_url is read from it. A repeat call
     * for the cell that already plays does nothing, so a second tap does not restart the video.
     */
    @SuppressLint("NewApi")
    public void initVideoView(final MediaBean videoItem, final VideoLayoutGroupCell videoLayoutGroupCell) {
        // Both checks run before any state changes, so a failed start shows a toast and leaves the
        // current video playing.
        if (!isNetworkAvailable(ctx)) { // 没网络
            CommonUnity.showToast(ctx, R.string._text_no_net);
            return;
        }else if(TextUtils.isEmpty(videoItem.url.vod_url)){ // 视频不存在
            CommonUnity.showToast(ctx, R.string._video_not_exist);
            return;
        }

            // Compared by identity, so a new cell object for the same list position counts as a
            // different cell and restarts playback.
            if (videoLayoutGroupCell != mVideoLayoutGroupCell) { // 不是当前正在播放的视频，则清除以前视频，播放当前想要播放的
                clear(); // 清除之前正在播放的视频
                mIsPlay = true;
                // The two branches differ only in the player class; a change to one branch must be
                // repeated in the other.
                if (mIsICE_CREAM_SANDWICHabove) { // 4.0以上版本使用
                    mVideoTextureView = new VideoTextureView(ctx);
                    RelativeLayout.LayoutParams relp = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    relp.addRule(RelativeLayout.CENTER_IN_PARENT);
                    videoLayoutGroupCell.mVideoViewContainerLayout.addView(mVideoTextureView, relp); // 把播放容器加入到layout容器中
                    mVideoTextureView.setMircroMediaController(getMicroMediaController(videoItem, videoLayoutGroupCell));
                    mVideoTextureView.setVideoPath(videoItem.url.vod_url);
                    mVideoTextureView.start();
                    // The cover stays visible for 200 ms after start() so the cell does not show
                    // an empty frame while the first frames load.
                    mVideoTextureView.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            videoLayoutGroupCell.mVideoFirstImage.setVisibility(View.INVISIBLE);
                        }
                    }, 200);
                    videoLayoutGroupCell.mVideoPlayBtn.setVisibility(View.GONE);// 先把播放按钮隐藏
                    videoLayoutGroupCell.rl_video_info.setVisibility(View.GONE);
                    // Recorded only after the view is attached, because clear uses this cell to
                    // restore the overlays and empty the container.
                    mVideoLayoutGroupCell = videoLayoutGroupCell;
                    mVideoLayoutGroupCell.mVideoUrl = videoItem.url.vod_url;
                } else {
                    mVideoView = new VideoView(ctx);
                    RelativeLayout.LayoutParams relp = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    relp.addRule(RelativeLayout.CENTER_IN_PARENT);
                    videoLayoutGroupCell.mVideoViewContainerLayout.addView(mVideoView, relp);
                    mVideoView.setMircroMediaController(getMicroMediaController(videoItem, videoLayoutGroupCell));
                    mVideoView.setVideoPath(videoItem.url.vod_url);
                    mVideoView.start();
                    mVideoView.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            videoLayoutGroupCell.mVideoFirstImage.setVisibility(View.INVISIBLE);
                        }
                    }, 200);
                    videoLayoutGroupCell.mVideoPlayBtn.setVisibility(View.GONE);
                    videoLayoutGroupCell.rl_video_info.setVisibility(View.GONE);
                    mVideoLayoutGroupCell = videoLayoutGroupCell;
                    mVideoLayoutGroupCell.mVideoUrl = videoItem.url.vod_url;
                }
            }
    }

    /**
     * The controller is given the cover and URL; its start and progress callbacks are left empty,
     * so those events cause no action here.
     */
    private MicroMediaController getMicroMediaController(final MediaBean videoItem, final VideoLayoutGroupCell videoLayoutGroupCell) {
        MicroMediaController mController = new MicroMediaController(ctx, videoItem.cover, videoItem.url.vod_url);
        mController.setStartPlayAndPlayScheduleListener(new MicroMediaController.StartPlayAndPlayScheduleListener() {

            @Override
            public void startPlay() {
            }

            @Override
            public void playSchedule(int scheduleProgress) {
            }
        });
        return mController;
    }

    /** 清除正在播放 */
    public void clear() {
        // Guarded by mIsPlay, so a repeat call is a no-op. It shows the play button, cover and
        // info again, removes the player from its container, and stops and drops whichever player
        // exists.
        if (mIsPlay) {
            if (mVideoLayoutGroupCell != null) {
                LogTools.i("AAA", "mPosition--" + mVideoLayoutGroupCell.mPosition);
                mVideoLayoutGroupCell.mVideoPlayBtn.setVisibility(View.VISIBLE);
                mVideoLayoutGroupCell.mVideoFirstImage.setVisibility(View.VISIBLE);
                mVideoLayoutGroupCell.rl_video_info.setVisibility(View.VISIBLE);
                mVideoLayoutGroupCell.mVideoViewContainerLayout.removeAllViews();
                mVideoLayoutGroupCell.mVideoUrl = null;
                mVideoLayoutGroupCell = null;
            }
            if (mVideoView != null) {
                mVideoView.stopPlayback();
                mVideoView = null;
            }
            if (mVideoTextureView != null) {
                mVideoTextureView.stopPlayback();
                mVideoTextureView = null;
            }
            mIsPlay = false;
        }
    }

    public void pause() {
        // The button's old click listener is replaced by one that hides the overlays and restarts
        // whichever player is not playing. The listener reads the fields when it is clicked, so
        // after clear has run the click does nothing.
        if (mVideoLayoutGroupCell != null && mVideoLayoutGroupCell.mVideoPlayBtn != null) {
            mVideoLayoutGroupCell.mVideoPlayBtn.setVisibility(View.VISIBLE);
            mVideoLayoutGroupCell.rl_video_info.setVisibility(View.VISIBLE);
            mVideoLayoutGroupCell.mVideoPlayBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        if (mVideoLayoutGroupCell != null && mVideoLayoutGroupCell.mVideoPlayBtn != null) {
                            mVideoLayoutGroupCell.mVideoPlayBtn.setVisibility(View.GONE);
                            mVideoLayoutGroupCell.rl_video_info.setVisibility(View.GONE);
                            if (mVideoView != null && !mVideoView.isPlaying()) {
                                mVideoView.start();
                            }
                            if (mVideoTextureView != null && !mVideoTextureView.isPlaying()) {
                                mVideoTextureView.start();
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            });
        }
        // The pause runs even when there is no cell, so a player with no recorded cell still
        // stops.
        if (mVideoView != null && mVideoView.isPlaying()) {
            mVideoView.pause();
        }
        if (mVideoTextureView != null && mVideoTextureView.isPlaying()) {
            mVideoTextureView.pause();
        }
    }

    public void changeVideoInfoLayoutState(boolean isHide) {
        // No cell means nothing is playing, and the call is ignored.
        if (mVideoLayoutGroupCell != null) {
            if (isHide) {
                mVideoLayoutGroupCell.rl_video_info.setVisibility(View.GONE);
            } else {
                mVideoLayoutGroupCell.rl_video_info.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Holds the views of one list item. As a non-static inner class it must be created through a
     * PlayerHelper instance. mVideoUrl is set only by initVideoView and cleared by clear.
     */
    public class VideoLayoutGroupCell {

        public String mVideoUrl;
        // 播放区域位置
        public int mPosition;
        // 播放按钮
        public View mVideoPlayBtn;
        // 默认第一张图片
        public View mVideoFirstImage;
        // 播放次数
        public TextView mPlayCountTV;
        // 播放进度
        public TextView mPlayScheduleTV;
        // 视频播放容器
        public RelativeLayout mVideoViewContainerLayout;
        // 视频信息rl
        public RelativeLayout rl_video_info;

        public VideoLayoutGroupCell(int mPosition, RelativeLayout rl_video_info, View mVideoPlayBtn, View mVideoFirstImage, TextView mPlayCountTV, TextView mPlayScheduleTV,
                RelativeLayout mVideoViewContainerLayout) {
            super();
            this.mPosition = mPosition;
            this.mVideoPlayBtn = mVideoPlayBtn;
            this.mVideoFirstImage = mVideoFirstImage;
            this.mPlayCountTV = mPlayCountTV;
            this.mPlayScheduleTV = mPlayScheduleTV;
            this.mVideoViewContainerLayout = mVideoViewContainerLayout;
            this.rl_video_info = rl_video_info;
        }

        /**
         * This shorter constructor leaves mPlayCountTV and mPlayScheduleTV null.
         */
        public VideoLayoutGroupCell(int mPosition, RelativeLayout rl_video_info, View mVideoPlayBtn, View mVideoFirstImage, RelativeLayout mVideoViewContainerLayout) {
            super();
            this.mPosition = mPosition;
            this.mVideoPlayBtn = mVideoPlayBtn;
            this.mVideoFirstImage = mVideoFirstImage;
            this.mVideoViewContainerLayout = mVideoViewContainerLayout;
            this.rl_video_info = rl_video_info;
        }

    }

    /**
     * 检查播放区域是否还在当前屏幕，不在则清除播放
     * 
     * @param advCount
     * @param firstVisiblePosition
     * @param lastVisiblePosition
     * @param mHeadCount
     */
    public void checkPosition(int advCount, int firstVisiblePosition, int lastVisiblePosition, int mHeadCount) {
        // The window is shifted down by advCount and gets one extra slot at the end. Example:
        // mPosition 5 and mHeadCount 1 give 6; first 4, last 9 and advCount 2 give a window of 2
        // to 8, so playback stays. With first 10 the lower edge becomes 8, and 6 < 8, so clear
        // runs.
        if (mVideoLayoutGroupCell != null) {
            LogTools.i("AAAA", "广告偏移量：" + advCount);
            LogTools.i("AAAA", "当前位置" + mVideoLayoutGroupCell.mPosition);
            LogTools.i("AAAA", "first:" + firstVisiblePosition);
            LogTools.i("AAAA", "last:" + lastVisiblePosition);
            LogTools.i("AAAA", "headcount:" + mHeadCount);
            if (mVideoLayoutGroupCell.mPosition + mHeadCount < firstVisiblePosition - advCount || mVideoLayoutGroupCell.mPosition + mHeadCount > lastVisiblePosition - advCount + 1) {
                LogTools.i("AAAA", "检查不在当前屏幕");
                clear();
            }
        }
    }

    /**
     * 检查播放区域是否还在当前屏幕，不在则清除播放
     * 
     * @param firstVisiblePosition
     * @param lastVisiblePosition
     * @param mHeadCount
     */
    public void checkPosition(int firstVisiblePosition, int lastVisiblePosition, int mHeadCount) {
        // Same check with no ad offset and no extra slot. Example: mPosition 5 and mHeadCount 1
        // give 6, which is cleared when first is above 6 or last is below 6.
        if (mVideoLayoutGroupCell != null) {
            if (mVideoLayoutGroupCell.mPosition + mHeadCount < firstVisiblePosition || mVideoLayoutGroupCell.mPosition + mHeadCount > lastVisiblePosition) {
                LogTools.e("AAAA", "position:" + mVideoLayoutGroupCell.mPosition + ",headcount:" + mHeadCount + ",first:" + firstVisiblePosition + ",last:" + lastVisiblePosition);
                LogTools.i("AAAA", "检查不在当前屏幕");
                clear();
            }
        }
    }

}
