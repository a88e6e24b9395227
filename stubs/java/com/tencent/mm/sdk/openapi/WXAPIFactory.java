/*
 * Stand-in for the WeChat open SDK (not available): WeChat counts as installed and new enough for
 * the timeline. sendReq answers the way WeChat does, by starting the app's
 * <package>.wxapi.WXEntryActivity (posted on the main thread) with an intent that handleIntent
 * turns into the response: a share keeps its request in lastShared and answers ERR_OK; a sign-in
 * answers a code "wx-code-N" and openId "wx-openid-N", made per call, which the backend stand-in
 * accepts. Setting cancelNext makes the next request answer ERR_USER_CANCEL.
 */
package com.tencent.mm.sdk.openapi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

public class WXAPIFactory {
    /** Test hook: the next request answers ERR_USER_CANCEL. Cleared when used. */
    public static volatile boolean cancelNext;
    /** Test hook: the last share request sent. */
    public static volatile SendMessageToWX.Req lastShared;

    /** Timeline sharing needs at least this API level. */
    private static final int SUPPORT_API = 0x21020001;
    private static final String EXTRA_KIND = "_wxapi_standin_kind";
    private static final String EXTRA_ERR = "_wxapi_standin_errcode";
    private static final String EXTRA_TRANSACTION = "_wxapi_standin_transaction";
    private static final String EXTRA_OPENID = "_wxapi_standin_openid";
    private static final String EXTRA_CODE = "_wxapi_standin_code";
    private static final String EXTRA_STATE = "_wxapi_standin_state";
    private static int sCounter;

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new Api(context.getApplicationContext());
    }

    private static class Api implements IWXAPI {
        private final Context mContext;

        Api(Context context) {
            mContext = context;
        }

        @Override
        public boolean registerApp(String appId) {
            return true;
        }

        @Override
        public boolean isWXAppInstalled() {
            return true;
        }

        @Override
        public boolean isWXAppSupportAPI() {
            return true;
        }

        @Override
        public int getWXAppSupportAPI() {
            return SUPPORT_API;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            boolean cancel;
            int n;
            synchronized (WXAPIFactory.class) {
                cancel = cancelNext;
                cancelNext = false;
                n = ++sCounter;
            }
            String pkg = mContext.getPackageName();
            final Intent intent = new Intent().setComponent(new ComponentName(pkg, pkg + ".wxapi.WXEntryActivity"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra(EXTRA_ERR, cancel ? BaseResp.ErrCode.ERR_USER_CANCEL : BaseResp.ErrCode.ERR_OK)
                    .putExtra(EXTRA_TRANSACTION, req.transaction);
            if (req instanceof SendAuth.Req) {
                intent.putExtra(EXTRA_KIND, "auth").putExtra(EXTRA_STATE, ((SendAuth.Req) req).state);
                if (!cancel) {
                    intent.putExtra(EXTRA_CODE, "wx-code-" + n).putExtra(EXTRA_OPENID, "wx-openid-" + n);
                }
            } else if (req instanceof SendMessageToWX.Req) {
                intent.putExtra(EXTRA_KIND, "share");
                if (!cancel) {
                    lastShared = (SendMessageToWX.Req) req;
                }
            } else {
                return false;
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mContext.startActivity(intent);
                }
            });
            return true;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            String kind = intent == null ? null : intent.getStringExtra(EXTRA_KIND);
            BaseResp resp;
            if ("auth".equals(kind)) {
                SendAuth.Resp auth = new SendAuth.Resp();
                auth.code = intent.getStringExtra(EXTRA_CODE);
                auth.state = intent.getStringExtra(EXTRA_STATE);
                resp = auth;
            } else if ("share".equals(kind)) {
                resp = new SendMessageToWX.Resp();
            } else {
                return false;
            }
            resp.errCode = intent.getIntExtra(EXTRA_ERR, BaseResp.ErrCode.ERR_OK);
            resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
            resp.openId = intent.getStringExtra(EXTRA_OPENID);
            handler.onResp(resp);
            return true;
        }
    }
}
