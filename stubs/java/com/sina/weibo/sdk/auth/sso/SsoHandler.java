/*
 * Stand-in for the Sina Weibo SDK (not available): a sign-in answers at once (posted on the main thread) with
 * uid "wb-uid-N" and access_token "wb-token-N", made per call, which the backend stand-in
 * accepts. Setting cancelNext makes the next sign-in answer onCancel.
 */
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

public class SsoHandler {
    /** Test hook: the next sign-in answers onCancel. Cleared when used. */
    public static volatile boolean cancelNext;
    private static final long EXPIRES_IN = 30L * 24 * 3600;
    private static int sCounter;

    public SsoHandler(Activity activity, AuthInfo authInfo) {
    }

    public void authorize(final WeiboAuthListener listener) {
        final boolean cancel;
        final Bundle values = new Bundle();
        synchronized (SsoHandler.class) {
            cancel = cancelNext;
            cancelNext = false;
            int n = ++sCounter;
            values.putString("uid", "wb-uid-" + n);
            values.putString("access_token", "wb-token-" + n);
            values.putString("refresh_token", "wb-refresh-" + n);
            values.putString("expires_in", String.valueOf(EXPIRES_IN));
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (cancel) {
                    listener.onCancel();
                } else {
                    listener.onComplete(values);
                }
            }
        });
    }

    /** The answer already went to the listener given to authorize. */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
