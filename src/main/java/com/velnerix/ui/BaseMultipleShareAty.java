/*
 * Shares one MediaBean to each platform the user ticked, one after another, then hands control
 * back to the subclass through onFinishShare. startShare reads the five check boxes into a queue
 * of platforms, and toShare takes the head of that queue and launches that platform's share. When
 * the needed app is missing, toShare shows a toast and moves straight to the next entry. Otherwise
 * the chain resumes only when a ShareStateEvent arrives on the EventBus. The subclass layout must
 * contain the five check boxes before startShare is called.
 */
package com.velnerix.ui;

import android.os.Bundle;
import android.widget.CheckBox;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;
import com.velnerix.application.VelnerixApp;
import com.velnerix.bean.MediaBean;
import com.velnerix.bean.event.ShareRespEvent;
import com.velnerix.bean.event.ShareStateEvent;
import com.velnerix.huangfeng.R;
import com.velnerix.share.ShareUtils;
import com.velnerix.ui.base.BaseAty;
import com.velnerix.util.Utility;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public abstract class BaseMultipleShareAty extends BaseAty {

    private CheckBox cb_weibo;
    private CheckBox cb_wechat;
    private CheckBox cb_wechat_group;
    private CheckBox cb_qq;
    private CheckBox cb_qzone;
    private MediaBean video;
    /**
     * Queue of platforms still to share to. toShare consumes it from the front, and each
     * startShare call builds a new one.
     */
    private ArrayList<ShareRespEvent.SharePlatform> platforms;
    private boolean mQQExist;
    private boolean mWXExist;
    private boolean mSupportGroup;
    private Tencent mTencent;
    private IWXAPI mWXApi;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration lasts until onDestroy, so share events posted while the screen is alive
        // keep advancing the queue.
        EventBus.getDefault().register(that);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(that);
        super.onDestroy();
    }

    /**
     * Every share state event advances to the next queued platform, whatever the event contains.
     */
    @Subscribe
    public void onEventShareState(ShareStateEvent event) {
        toShare();
    }

    protected void initShareButtons() {
        cb_weibo = (CheckBox) findViewById(R.id.cb_weibo);
        cb_wechat = (CheckBox) findViewById(R.id.cb_wechat);
        cb_wechat_group = (CheckBox) findViewById(R.id.cb_wechat_group);
        cb_qq = (CheckBox) findViewById(R.id.cb_qq);
        cb_qzone = (CheckBox) findViewById(R.id.cb_qzone);
        // The install flags are sampled once per startShare call, so they reflect the device at
        // the moment sharing starts.
        mQQExist = Utility.isApkInstalled(that, "com.tencent.mobileqq");
        IWXAPI wxApi = getWXApi();
        mWXExist = wxApi.isWXAppInstalled();
        // 微信朋友圈分享所需的最低 SDK 版本
        mSupportGroup = wxApi.getWXAppSupportAPI() >= 553779201;
    }

    /**
     * 依次将视频分享到勾选的平台
     */
    protected void startShare(MediaBean video) {
        // A null video leaves the queue untouched and never reaches onFinishShare.
        if (video != null) {
            initShareButtons();
            this.video = video;
            platforms = new ArrayList<>();
            // The order of these calls fixes the share order: Weibo, WeChat friend, Moments, QQ,
            // then Qzone.
            addPlatform(cb_weibo, ShareRespEvent.SharePlatform.weibo);
            addPlatform(cb_wechat, ShareRespEvent.SharePlatform.weixin);
            addPlatform(cb_wechat_group, ShareRespEvent.SharePlatform.moments);
            addPlatform(cb_qq, ShareRespEvent.SharePlatform.qq);
            addPlatform(cb_qzone, ShareRespEvent.SharePlatform.qzone);
            toShare();
        }
    }

    private void toShare() {
        if (platforms.isEmpty()) {
            onFinishShare(video);
        } else {
            // Removing the entry before dispatch means neither a re-entry from this method nor a
            // later event can repeat the same platform.
            ShareRespEvent.SharePlatform platform = platforms.remove(0);
            switch (platform) {
                case weixin:
                    if (mWXExist) {
                        ShareUtils.shareToWxFriend(that, video, getWXApi());
                    } else {
                        showToast(R.string._share_wx_uninstall);
                        // Recursing skips the missing app. The depth is bounded by the five
                        // possible queue entries.
                        toShare();
                    }
                    break;
                case moments:
                    if (mSupportGroup) {
                        ShareUtils.shareToWxGroup(that, video, getWXApi());
                    } else {
                        showToast(R.string._share_wx_low);
                        toShare();
                    }
                    break;
                case weibo:
                    // Weibo has no install check, so it always launches and then waits for an
                    // event to continue.
                    ShareUtils.shareToSina(that, video);
                    break;
                case qq:
                    if (mQQExist) {
                        ShareUtils.shareToQQ(getTencent(), that, video);
                    } else {
                        showToast(R.string._share_qq_uninstall);
                        toShare();
                    }
                    break;
                case qzone:
                    if (mQQExist) {
                        ShareUtils.shareToQzone(getTencent(), that, video);
                    } else {
                        showToast(R.string._share_qq_uninstall);
                        toShare();
                    }
                    break;
            }
        }
    }

    private void addPlatform(CheckBox cb, ShareRespEvent.SharePlatform platform) {
        if (cb.isChecked()) {
            platforms.add(platform);
        }
    }

    protected abstract void onFinishShare(MediaBean video);

    /**
     * Created lazily with the application context and reused for both QQ and Qzone shares.
     */
    private Tencent getTencent() {
        if (mTencent == null) {
            mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", VelnerixApp.getAppContext());
        }
        return mTencent;
    }

    /**
     * Created and registered with WeChat once; later calls return the same instance.
     */
    private IWXAPI getWXApi() {
        if (mWXApi == null) {
            mWXApi = WXAPIFactory.createWXAPI(VelnerixApp.getAppContext(), "YOUR_WX_APP_ID", true);
            mWXApi.registerApp("YOUR_WX_APP_ID");
        }
        return mWXApi;
    }
}
