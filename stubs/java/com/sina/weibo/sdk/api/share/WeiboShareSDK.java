/*
 * Stand-in for the Sina Weibo SDK (not available): Weibo counts as installed. sendRequest keeps
 * the request in lastShared and answers the way Weibo does, with a response intent that
 * handleWeiboResponse hands to the sending activity's IWeiboHandler.Response (posted on the main
 * thread): errCode 0, or 1 (cancel) when cancelNext is set.
 */
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

public class WeiboShareSDK {
    /** Test hook: the next share answers errCode 1 (cancel). Cleared when used. */
    public static volatile boolean cancelNext;
    /** Test hook: the last share request sent. */
    public static volatile SendMultiMessageToWeiboRequest lastShared;

    private static final String EXTRA_ERR = "_weibo_resp_errcode";
    private static final String EXTRA_TRANSACTION = "_weibo_transaction";

    public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
        return new IWeiboShareAPI() {
            @Override
            public boolean registerApp() {
                return true;
            }

            @Override
            public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
                if (intent == null || !intent.hasExtra(EXTRA_ERR)) {
                    return false;
                }
                BaseResponse resp = new BaseResponse();
                resp.errCode = intent.getIntExtra(EXTRA_ERR, 2);
                resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
                handler.onResponse(resp);
                return true;
            }

            @Override
            public boolean sendRequest(final Activity activity, SendMultiMessageToWeiboRequest request, AuthInfo authInfo,
                                       String token, WeiboAuthListener authListener) {
                boolean cancel;
                synchronized (WeiboShareSDK.class) {
                    cancel = cancelNext;
                    cancelNext = false;
                }
                if (!cancel) {
                    lastShared = request;
                }
                final Intent resp = new Intent().putExtra(EXTRA_ERR, cancel ? 1 : 0).putExtra(EXTRA_TRANSACTION, request.transaction);
                if (activity instanceof IWeiboHandler.Response) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            handleWeiboResponse(resp, (IWeiboHandler.Response) activity);
                        }
                    });
                }
                return true;
            }
        };
    }
}
