package com.velnerix.share;

import android.app.Activity;
import android.graphics.Bitmap;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.umeng.analytics.MobclickAgent;
import com.velnerix.application.VelnerixApp;
import com.velnerix.bean.MediaBean;
import com.velnerix.bean.TopicsBean;
import com.velnerix.huangfeng.R;
import com.velnerix.util.CommonUnity;

import java.util.concurrent.Callable;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Sends a WeChatShare as a web page message to WeChat. The share in flight stays in sShare until
 * WeChat answers (huangfeng.wxapi.WXEntryActivity reads its platform and params).
 */
public class WeChatShareTools {

    public static WeChatShare sShare;

    /**
     * The payload is built on an io thread (the thumbnail loads over the network) and sent from the
     * main thread. Scene 0 is a chat, 1 the timeline. A caller passing from has not tracked the share
     * yet, so the Umeng event is sent here.
     */
    public static void startWxPage(Activity activity, final Object data, final int scene, final IWXAPI iwxapi, String from) {
        if (from != null) {
            MobclickAgent.onEvent(activity, scene == 1 ? "ShareToWXGroup" : "ShareToWXFriend", ShareUtils.getTypid(data));
        }
        Observable.fromCallable(new Callable<WeChatShare>() {
            @Override
            public WeChatShare call() throws Exception {
                if (data instanceof MediaBean) {
                    return WeChatShare.get((MediaBean) data, scene);
                } else if (data instanceof TopicsBean) {
                    return WeChatShare.get((TopicsBean) data, scene);
                } else if (data instanceof UrlBean) {
                    return WeChatShare.get((UrlBean) data, scene);
                }
                return null;
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<WeChatShare>() {
                    @Override
                    public void call(WeChatShare share) {
                        if (share == null) {
                            CommonUnity.showToast(VelnerixApp.getAppContext(), R.string._share_fail);
                        } else {
                            send(share, iwxapi);
                        }
                    }
                });
    }

    private static void send(WeChatShare share, IWXAPI iwxapi) {
        WXMediaMessage msg = new WXMediaMessage(new WXWebpageObject(share.webpageUrl));
        msg.title = share.title;
        msg.description = share.description;
        if (share.thumb != null) {
            msg.setThumbImage(Bitmap.createScaledBitmap(share.thumb, 100, 100, true));
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "webpage" + System.currentTimeMillis();
        req.message = msg;
        req.scene = share.scene;
        sShare = share;
        iwxapi.sendReq(req);
    }

    public static void release() {
        sShare = null;
    }
}
