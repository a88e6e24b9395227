/*
 * Stand-in for the Sina Weibo SDK (not available): a Weibo access token: uid, token, refresh token and
 * expiry (epoch ms); the setters and getters let the app keep it.
 */
package com.sina.weibo.sdk.auth;

import android.os.Bundle;
import android.text.TextUtils;

public class Oauth2AccessToken {
    private String mUid = "";
    private String mToken = "";
    private String mRefreshToken = "";
    private String mPhoneNum = "";
    private long mExpiresTime;

    /** Reads uid, access_token, refresh_token, phone_num and expires_in (seconds) from a sign-in answer. */
    public static Oauth2AccessToken parseAccessToken(Bundle values) {
        Oauth2AccessToken token = new Oauth2AccessToken();
        if (values != null) {
            token.mUid = values.getString("uid", "");
            token.mToken = values.getString("access_token", "");
            token.mRefreshToken = values.getString("refresh_token", "");
            token.mPhoneNum = values.getString("phone_num", "");
            String expiresIn = values.getString("expires_in");
            if (!TextUtils.isEmpty(expiresIn)) {
                token.mExpiresTime = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
            }
        }
        return token;
    }

    public boolean isSessionValid() {
        return !TextUtils.isEmpty(mToken) && System.currentTimeMillis() < mExpiresTime;
    }

    public String getUid() {
        return mUid;
    }

    public void setUid(String uid) {
        mUid = uid;
    }

    public String getToken() {
        return mToken;
    }

    public void setToken(String token) {
        mToken = token;
    }

    public String getRefreshToken() {
        return mRefreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        mRefreshToken = refreshToken;
    }

    public long getExpiresTime() {
        return mExpiresTime;
    }

    public void setExpiresTime(long expiresTime) {
        mExpiresTime = expiresTime;
    }

    public String getPhoneNum() {
        return mPhoneNum;
    }
}
