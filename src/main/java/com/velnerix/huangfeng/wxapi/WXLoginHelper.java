package com.velnerix.huangfeng.wxapi;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.velnerix.base.UserCenter;
import com.velnerix.bean.event.LoginLoadingEvent;
import com.velnerix.bean.event.LoginUserCancelledEvent;
import com.velnerix.bean.event.WXAuthEvent;
import com.velnerix.enums.AuthPlatform;
import com.velnerix.util.LogTools;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Singleton for WeChat login: asks WeChat for an authorization, and when WXEntryActivity posts the
 * answer (WXAuthEvent) logs in to the server with it, like the QQ and Weibo helpers.
 */
public class WXLoginHelper {

    private static final String TAG = "WXLoginHelper";
    private static final String WX_APP_ID = "YOUR_WX_APP_ID";
    /** The state this helper's requests carry, so only its own answers are taken. */
    public static final String LOGIN_STATE = "velnerix_wx_login";

    private static WXLoginHelper sInstance;

    public static WXLoginHelper getInstance() {
        if (sInstance == null) {
            sInstance = new WXLoginHelper();
        }
        return sInstance;
    }

    private Context context;

    private WXLoginHelper() {
    }

    private static IWXAPI createApi(Context ctx) {
        IWXAPI api = WXAPIFactory.createWXAPI(ctx.getApplicationContext(), WX_APP_ID, true);
        api.registerApp(WX_APP_ID);
        return api;
    }

    public boolean isSupported(Context ctx) {
        IWXAPI api = createApi(ctx);
        return api.isWXAppInstalled() && api.isWXAppSupportAPI();
    }

    /**
     * True means WeChat was asked; the outcome arrives as a WXAuthEvent. WeChat's code is good for
     * one login only, so there is no earlier token to reuse whatever lastValid says.
     */
    public boolean login(Activity aty, boolean lastValid) {
        try {
            context = aty.getApplicationContext();
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = LOGIN_STATE;
            return createApi(aty).sendReq(req);
        } catch (Throwable t) {
            LogTools.e(TAG, t);
            return false;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventAuth(WXAuthEvent evt) {
        if (!LOGIN_STATE.equals(evt.state)) {
            return;
        }
        if (evt.isUserCancelled) {
            EventBus.getDefault().post(new LoginUserCancelledEvent());
        } else if (evt.isSuccess && !TextUtils.isEmpty(evt.code)) {
            EventBus.getDefault().post(new LoginLoadingEvent(true));
            UserCenter.partnerLogin(context, AuthPlatform.weixin, evt.openid, evt.code);
        } else {
            LogTools.e(TAG, "auth failed");
            EventBus.getDefault().post(new LoginLoadingEvent(false));
        }
    }
}
