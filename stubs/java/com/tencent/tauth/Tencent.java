/*
 * Stand-in for the Tencent QQ SDK (not available): login answers at once (posted on the main
 * thread) with an openid and access token made per call, which the backend stand-in accepts; a
 * share keeps its Bundle in lastShared and answers {"ret":0}. Setting cancelNext makes the next
 * login or share answer onCancel instead.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
    /** Test hook: the next login or share answers onCancel. Cleared when used. */
    public static volatile boolean cancelNext;
    /** Test hook: the Bundle of the last share, and where it went ("qq" or "qzone"). */
    public static volatile Bundle lastShared;
    public static volatile String lastSharedTo;

    private static int sCounter;
    private static final long EXPIRES_IN = 90L * 24 * 3600;

    private String mOpenId;
    private String mAccessToken;
    private long mExpiresAt;

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    public boolean isSessionValid() {
        return mOpenId != null && mAccessToken != null && System.currentTimeMillis() < mExpiresAt;
    }

    public void setOpenId(String openId) {
        mOpenId = openId;
    }

    /** expiresIn is in seconds, as a decimal string. */
    public void setAccessToken(String accessToken, String expiresIn) {
        mAccessToken = accessToken;
        mExpiresAt = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
    }

    public int login(Activity activity, String scope, final IUiListener listener) {
        final boolean cancel = takeCancel();
        final JSONObject resp = new JSONObject();
        if (!cancel) {
            int n;
            synchronized (Tencent.class) {
                n = ++sCounter;
            }
            try {
                resp.put("ret", 0);
                resp.put("openid", "qq-openid-" + n);
                resp.put("access_token", "qq-token-" + n);
                resp.put("expires_in", EXPIRES_IN);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            setOpenId(resp.optString("openid"));
            setAccessToken(resp.optString("access_token"), String.valueOf(EXPIRES_IN));
        }
        answer(listener, cancel, resp);
        return 0;
    }

    /** The answer already went to the listener given to login. */
    public boolean handleLoginData(Intent data, IUiListener listener) {
        return false;
    }

    public void logout(Context context) {
        mOpenId = null;
        mAccessToken = null;
        mExpiresAt = 0;
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        share("qq", params, listener);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        share("qzone", params, listener);
    }

    /** The answer already went to the listener given to the share call. */
    public static boolean handleResultData(Intent data, IUiListener listener) {
        return false;
    }

    private void share(String to, Bundle params, IUiListener listener) {
        boolean cancel = takeCancel();
        JSONObject resp = new JSONObject();
        if (!cancel) {
            lastShared = params;
            lastSharedTo = to;
            try {
                resp.put("ret", 0);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        answer(listener, cancel, resp);
    }

    private static synchronized boolean takeCancel() {
        boolean cancel = cancelNext;
        cancelNext = false;
        return cancel;
    }

    private static void answer(final IUiListener listener, final boolean cancel, final JSONObject resp) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (cancel) {
                    listener.onCancel();
                } else {
                    listener.onComplete(resp);
                }
            }
        });
    }
}
