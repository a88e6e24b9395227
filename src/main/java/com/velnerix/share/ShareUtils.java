/*
 * Static entry points that send one content object (a MediaBean, TopicsBean or UrlBean) to WeChat,
 * QQ, QZone, Weibo or the clipboard. The QQ and QZone paths build a QQShare payload and store a
 * fresh OnQQShareListener in one static field before the Tencent SDK call. The host activity then
 * hands its result Intent to onShareResult, which routes it to that listener. The listener clears
 * the field, posts ShareRespEvent and ShareStateEvent on the default EventBus, and closes the host
 * when it is CommonShareAty. The WeChat paths close CommonShareAty right after launching.
 */
package com.velnerix.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.velnerix.application.VelnerixApp;
import com.velnerix.bean.MediaBean;
import com.velnerix.bean.TopicsBean;
import com.velnerix.bean.event.ShareRespEvent;
import com.velnerix.bean.event.ShareStateEvent;
import com.velnerix.huangfeng.R;
import com.velnerix.huangfeng.wbapi.WeiboShareAty;
import com.velnerix.network.OkParams;
import com.velnerix.ui.CommonShareAty;
import com.velnerix.util.CommonUnity;
import com.velnerix.util.LogTools;
import com.velnerix.util.Utility;

import java.lang.ref.SoftReference;
import java.util.concurrent.Callable;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import rx.Observable;
import rx.schedulers.Schedulers;

public class ShareUtils {
    private static final String TAG = "ShareUtils";
    private static OnQQShareListener qqShareListener;

    /**
     * Scene 0 is a WeChat chat session. When the installed WeChat reports no API support, a toast
     * is shown instead. Both branches finish the host only when its class is exactly
     * CommonShareAty, so subclasses stay open.
     */
    public static void shareToWxFriend(Activity activity, Object data, IWXAPI iwxapi, String from) {
        if (iwxapi.isWXAppSupportAPI()) {
            WeChatShareTools.startWxPage(activity, data, 0, iwxapi, from);
            if (activity.getClass() == CommonShareAty.class)
                activity.finish();
        } else {
            CommonUnity.showToast(activity, activity.getResources().getString(R.string._share_wx_low));
            if (activity.getClass() == CommonShareAty.class)
                activity.finish();
        }
    }

    public static void shareToWxFriend(Activity activity, Object data, IWXAPI iwxapi) {
        shareToWxFriend(activity, data, iwxapi, null);
    }

    /**
     * Scene 1 is the WeChat timeline. This path has no API support check, and it closes the host
     * in the same way as shareToWxFriend.
     */
    public static void shareToWxGroup(Activity activity, Object data, IWXAPI iwxapi, String from) {
        WeChatShareTools.startWxPage(activity, data, 1, iwxapi, from);
        if (activity.getClass() == CommonShareAty.class)
            activity.finish();
    }

    public static void shareToWxGroup(Activity activity, Object data, IWXAPI iwxapi) {
        shareToWxGroup(activity, data, iwxapi, null);
    }

    /**
     * The payload is chosen by the runtime type of obj. A null obj or any other type leaves data
     * null, and then no SDK call is made.
     */
    public static void shareToQQ(final Tencent tencent, final Activity activity, final Object obj, final String from) {
        QQShare data = null;

        if (obj instanceof MediaBean) {
            MediaBean itemObject = (MediaBean) obj;
            data = QQShare.forQQ(itemObject);
        }

        if (obj instanceof TopicsBean) {
            TopicsBean itemObject = (TopicsBean) obj;
            data = QQShare.forQQ(itemObject);
        }

        if (obj instanceof UrlBean) {
            UrlBean urlBean = (UrlBean) obj;
            data = QQShare.forQQ(urlBean);
        }

        // Only a payload that was actually built reaches the SDK.
        if (data != null) {
            doShareToQQ(tencent, activity, data);
        }
    }

    public static void shareToQQ(Tencent tencent, Activity activity, Object obj) {
        shareToQQ(tencent, activity, obj, null);
    }

    /**
     * The new listener is stored in the static field before the SDK receives it, so onShareResult
     * can find it later. A second share started before the first completes replaces the pending
     * listener.
     */
    public static void doShareToQQ(final Tencent tencent, final Activity activity, final QQShare data) {
        tencent.shareToQQ(activity, data.getBundle(),
                qqShareListener = new OnQQShareListener(activity, data));
    }

    public static void shareToQzone(final Tencent tencent, final Activity activity, final Object obj, final String from) {
        QQShare data = null;

        if (obj instanceof MediaBean) {
            MediaBean itemObject = (MediaBean) obj;
            data = QQShare.forQZone(itemObject);
        }

        if (obj instanceof TopicsBean) {
            TopicsBean itemObject = (TopicsBean) obj;
            data = QQShare.forQZone(itemObject);
        }

        if (obj instanceof UrlBean) {
            UrlBean urlBean = (UrlBean) obj;
            data = QQShare.forQZone(urlBean);
        }

        if (data != null) {
            doShareToQzone(tencent, activity, data);
        }
    }

    public static void shareToQzone(Tencent tencent, Activity activity, Object obj) {
        shareToQzone(tencent, activity, obj, null);
    }

    /**
     * The Tencent call runs on a new thread created by Schedulers.newThread for each share.
     * subscribe() starts it, and the Callable's null result is thrown away.
     */
    public static void doShareToQzone(final Tencent tencent, final Activity activity, final QQShare data) {
        Observable.fromCallable(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                // Like doShareToQQ, this stores the listener statically so that onShareResult can
                // reach it.
                tencent.shareToQzone(activity, data.getBundle(),
                        qqShareListener = new OnQQShareListener(activity, data));
                return null;
            }
        })
                .subscribeOn(Schedulers.newThread())
                .subscribe();
    }

    /**
     * CopyShare.get yields null for an object it cannot handle, and then nothing is copied.
     */
    public static void shareToCopy(Context context, Object sobj) {
        CopyShare data = CopyShare.get(sobj);
        if (data != null) {
            Utility.copyToClipboard(context, data.getShareString());
        }
    }

    /**
     * Passes an activity result to the Tencent SDK together with the pending listener. When no
     * listener is pending, because none was started or one already fired, the result is ignored.
     */
    public static void onShareResult(Intent data) {
        if (qqShareListener != null) {
            Tencent.handleResultData(data, qqShareListener);
        }
    }

    /**
     * WeiBoShare.get returns null for a null or unsupported object, and that null is still passed
     * to WeiboShareAty.start.
     */
    public static void shareToSina(Activity aty, Object sobj) {
        WeiboShareAty.start(aty, WeiBoShare.get(sobj));
    }

    /**
     * The key is a type prefix plus an id. For example, a MediaBean with video_id 42 gives
     * "ShareVideo/42". Null or other types give an empty string.
     */
    public static String getTypid(Object sobj) {
        String typid = "";
        if (sobj instanceof MediaBean) {
            MediaBean videoData = (MediaBean) sobj;
            typid = "ShareVideo/" + videoData.video_id;
        } else if (sobj instanceof UrlBean) {
            UrlBean urlData = (UrlBean) sobj;
            typid = "ShareUrl/" + urlData.url;
        } else if (sobj instanceof TopicsBean) {
            TopicsBean topicsData = (TopicsBean) sobj;
            typid = "ShareTopics/" + topicsData.topic_id;
        }
        return typid;
    }

    /**
     * The activity is held through a SoftReference, so the statically stored listener does not
     * keep it strongly reachable.
     */
    static class OnQQShareListener implements IUiListener {
        private static final String TAG = "OnQQShareListener";

        public OnQQShareListener(Activity activity, QQShare data) {
            // The payload supplies the platform that every posted event carries.
            this.activity = new SoftReference<Activity>(activity);
            this.share = data;
        }

        private SoftReference<Activity> activity;
        private QQShare share;

        @Override
        public void onComplete(Object o) {
            // The static field is cleared first, so a later onShareResult does not route to a
            // listener that has already fired.
            qqShareListener = null;
            JSONObject js;
            // A response that is not JSON ends the callback without posting any event.
            try {
                js = new JSONObject(o.toString());
            } catch (Exception e) {
                return;
            }
            try {
                if (js != null) {
                    LogTools.e(TAG, "onComplete-response->" + js);
                    // A missing "ret" counts as -1, so only an explicit 0 is success. Any other
                    // value completes silently, with no events.
                    int response = js.optInt("ret", -1);
                    if (response == 0) {
                        ShareRespEvent respEvent = new ShareRespEvent(share.platform);
                        // When the payload has no params, a default set is built: the target URL
                        // as target_id and traffic_type "share".
                        if (share.params != null) {
                            respEvent.otherParams = share.params;
                        } else {
                            respEvent.otherParams = new OkParams();
                            respEvent.otherParams.put("target_id", share.targetUrl);
                            respEvent.otherParams.put("traffic_type", "share");
                        }
                        EventBus.getDefault().post(respEvent);

                        // If the activity has been reclaimed, ShareRespEvent has already gone out,
                        // but the state event reports false.
                        Activity aty = activity.get();
                        if (aty == null) {
                            EventBus.getDefault().post(new ShareStateEvent(false, share.platform));
                        } else {
                            // The success toast appears only when the host is not CommonShareAty,
                            // because that host is closed instead.
                            if (!finishSDKAct()) {
                                CommonUnity.showToast(aty, R.string._share_success);
                            }
                            EventBus.getDefault().post(new ShareStateEvent(true, share.platform));
                        }
                    }
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void onCancel() {
            // Cancel and error both clear the pending listener, close a CommonShareAty host and
            // post a failed state.
            qqShareListener = null;
            LogTools.e(TAG, "onCancel");
            finishSDKAct();
            EventBus.getDefault().post(new ShareStateEvent(false, share.platform));
        }

        @Override
        public void onError(UiError error) {
            // Same handling as onCancel. The UiError details are not used.
            qqShareListener = null;
            LogTools.e(TAG, "onError");
            finishSDKAct();
            EventBus.getDefault().post(new ShareStateEvent(false, share.platform));
        }

        /**
         * Returns true whenever the host is still reachable and is exactly CommonShareAty. The
         * task is moved back and the activity finished only if it is not already finishing. For
         * any other host, nothing changes and the method returns false.
         */
        private boolean finishSDKAct() {
            LogTools.e(TAG, "finishSDKAct");
            Activity aty = activity.get();
            if (aty != null && aty.getClass() == CommonShareAty.class) {
                if (!aty.isFinishing()) {
                    VelnerixApp.moveTaskToBack(aty);
                    aty.finish();
                }
                LogTools.e(TAG, "moveTaskToFront");
                return true;
            }
            return false;
        }
    }
}
