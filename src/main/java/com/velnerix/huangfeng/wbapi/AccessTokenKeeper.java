/*
 * Saves the four parts of a Weibo OAuth token under fixed keys in one private preferences file,
 * and reads them back into a new token object. Writing and reading meet only through those keys,
 * so a key renamed on one side loses the saved token.
 */
package com.velnerix.huangfeng.wbapi;

import android.content.Context;
import android.content.SharedPreferences;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

/**
 * Keeps the Weibo token of the last login in private preferences, for the share screen.
 */
public class AccessTokenKeeper {
    private static final String PREFERENCES_NAME = "playsdk.molizhen.weibo";
    private static final String KEY_UID = "uid";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_REFRESH_TOKEN = "refresh_token";
    private static final String KEY_EXPIRES_TIME = "expires_time";

    public static void writeAccessToken(Context context, Oauth2AccessToken token) {
        // A null context or token writes nothing, and any token saved earlier stays.
        if (context == null || token == null) {
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(KEY_UID, token.getUid());
        editor.putString(KEY_ACCESS_TOKEN, token.getToken());
        editor.putString(KEY_REFRESH_TOKEN, token.getRefreshToken());
        editor.putLong(KEY_EXPIRES_TIME, token.getExpiresTime());
        // apply writes to disk in the background; a read right after still sees the new values
        // through the in-memory preferences.
        editor.apply();
    }

    /**
     * Without a saved token this gives an empty one, which is not session-valid.
     */
    public static Oauth2AccessToken readAccessToken(Context context) {
        Oauth2AccessToken token = new Oauth2AccessToken();
        // A null context also gives the empty token.
        if (context != null) {
            SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            token.setUid(pref.getString(KEY_UID, ""));
            token.setToken(pref.getString(KEY_ACCESS_TOKEN, ""));
            token.setRefreshToken(pref.getString(KEY_REFRESH_TOKEN, ""));
            token.setExpiresTime(pref.getLong(KEY_EXPIRES_TIME, 0));
        }
        return token;
    }
}
