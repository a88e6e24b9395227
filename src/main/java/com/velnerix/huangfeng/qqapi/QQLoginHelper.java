/*
 * Signs a user in with QQ, or binds a QQ account, through the Tencent SDK, and hands the resulting
 * openid and access token to UserCenter or BindingEngine. login and binding run the same steps and
 * differ only in the isBinding flag. The SDK callback listener and notifyDismissLoading read that
 * flag later to pick the login or binding path and its loading event. When asked, both first reuse
 * a token saved in SharedPreferences that still has over 15 minutes left. Otherwise they start the
 * SDK login, whose result the host must pass to onLoginResult, and a fresh token is saved before
 * it is sent on so a later call can reuse it.
 */
package com.velnerix.huangfeng.qqapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.velnerix.base.UserCenter;
import com.velnerix.bean.event.BindingLoadingEvent;
import com.velnerix.bean.event.LoginLoadingEvent;
import com.velnerix.bean.event.base.Event;
import com.velnerix.engine.BindingEngine;
import com.velnerix.enums.AuthPlatform;
import com.velnerix.util.LogTools;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class QQLoginHelper {

    private static final String TAG = "QQLoginHelper";
    public static final boolean WithSupport_Expire = true;
    /**
     * Matched as a substring of each lowercased package name in isSupported.
     */
    private static String ShareTo_QQ_Package = "com.tencent.mobileqq";

    private static QQLoginHelper sharedInstance = null;
    /**
     * Lazily creates the one shared instance on first call; its context, SDK object, listener and
     * isBinding flag then persist across every login and binding.
     */
    public static QQLoginHelper getInstance() {
        if (sharedInstance == null)
            sharedInstance = new QQLoginHelper();
        return sharedInstance;
    }

    private QQLoginHelper() {}

    public boolean isSupported(Context context) {
        boolean supported = false;
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("image/*");
        List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(send, 0);
        if (!resInfo.isEmpty()) {
            for (ResolveInfo info : resInfo) {
                if(info.activityInfo.packageName.toLowerCase().contains(ShareTo_QQ_Package)) {
                    supported = true;
                    LogTools.i(TAG, "qq system share is exist");
                    break;
                }
            }
            if (!supported)
                LogTools.i(TAG, "qq system share is not exist");
        } else {
            LogTools.i(TAG, "qq system share is not exist");
        }
        return supported;
    }

    /**
     * Preference file and keys holding the last QQ token; readLocalAccessToken, updateAccessToken
     * and clearAccessToken all use these same four keys.
     */
    private static final String SharedRefProfileName = "playsdk.molizhen.qq";
    private static final String SharedRefKey_OpenId = "openid";
    private static final String SharedRefKey_AccessToken = "access_token";
    private static final String SharedRefKey_ExpiresIn = "expires_in";
    private static final String SharedRefKey_ExpiresTime = "expires_time";

    private Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Application context taken from the first non-null activity given to login or binding, and
     * never replaced; while it is null, partnerLogin, partnerBinding and the token writes skip
     * their work.
     */
    private Context context = null;
    private Tencent mTencentQQ = null;
    /**
     * Replaced on every SDK login call; onLoginResult passes SDK data to the most recent listener.
     */
    private QQLogin_UiListener loginListener;

    /**
     * Permission scope requested from QQ on each SDK login.
     */
    private static String gStr_QQLoginScope = "get_user_info";
    /**
     * Returns true when a cached token was sent to UserCenter or the SDK login was started, not
     * when sign-in finished; returns false when the SDK instance cannot be created or the SDK
     * calls throw. The final outcome arrives later through QQLogin_UiListener.
     */
    public boolean login(Activity activity, boolean lastValid) {
        boolean result = false;
        // Cleared here so the callback and notifyDismissLoading take the login path even after an
        // earlier binding call.
        isBinding = false;
        QQAccessTokenBean token = new QQAccessTokenBean();
        try {
            // Only the first activity's application context is kept; later activities are used
            // just to launch the SDK login.
            if (context == null && activity != null) context = activity.getApplicationContext();
            if (lastValid) {
                // 检查上次登录token是否超时
                long expires_time = readLocalAccessToken(token);
                long now = new Date().getTime();
                // Requires more than 15 minutes (900000 ms) of validity left. A token expiring in
                // 10 minutes (600000 ms) fails this test and the flow falls through to the SDK, as
                // does a missing token, whose expires_time reads as 0.
                if (expires_time > now + 15*60*1000
                        && token.openid != null && token.access_token != null) {
                    LogTools.i(TAG, "last access_token still valid, token=" + token);
                    partnerLogin(token.openid, token.access_token);
                    return true;
                }
            }
        } catch (Exception e) {
            LogTools.e(TAG, e);
        }
        try {
            if (mTencentQQ == null) {
                mTencentQQ = Tencent.createInstance("YOUR_QQ_APP_ID", context);
            }

            if (mTencentQQ == null) return false;
            boolean bSessionValid = mTencentQQ.isSessionValid();
            // The token fields are only filled when lastValid was true, so otherwise nothing is
            // set here; expires_in goes to the SDK as a string of seconds.
            if (token.openid != null) mTencentQQ.setOpenId(token.openid);
            if (token.access_token != null) {
                mTencentQQ.setAccessToken(token.access_token, Long.toString(token.expires_in));
            }
            LogTools.i(TAG, "QQ login(valid=" + bSessionValid + ", token=" + token + ") ...");
            // The session check was read before the setters above, so the cached token is reused
            // only if the SDK already held a valid session and both cached fields exist.
            if (bSessionValid && token.openid != null && token.access_token != null) {
                partnerLogin(token.openid, token.access_token);
                return true;
            }

            // Storing the new listener in loginListener is what lets onLoginResult route the
            // activity result back to this flow.
            int res = mTencentQQ.login(activity, gStr_QQLoginScope, loginListener = new QQLogin_UiListener());
            LogTools.i(TAG, "mTencentQQ.login, res:" + res);
            result = true;
        } catch (Exception e) {
            LogTools.e(TAG, e);
        }
        return result;
    }

    private boolean isBinding = false;
    /**
     * Same steps as login, but sends the token to BindingEngine and uses BindingLoadingEvent;
     * isBinding stays true until the next login call resets it.
     */
    public boolean binding(Activity activity, boolean lastValid) {
        isBinding = true;
        boolean result = false;
        QQAccessTokenBean token = new QQAccessTokenBean();
        try {
            if (context == null && activity != null) context = activity.getApplicationContext();
            if (lastValid) {
                // 检查上次登录token是否超时
                long expires_time = readLocalAccessToken(token);
                long now = new Date().getTime();
                if (expires_time > now + 15 * 60 * 1000
                        && token.openid != null && token.access_token != null) {
                    LogTools.i(TAG, "last access_token still valid, token=" + token);
                    partnerBinding(token.openid, token.access_token);
                    return true;
                }
            }
        } catch (Exception e) {
            LogTools.e(TAG, e);
        }
        try {
            if (mTencentQQ == null) {
                mTencentQQ = Tencent.createInstance("YOUR_QQ_APP_ID", context);
            }

            if (mTencentQQ == null) return false;
            boolean bSessionValid = mTencentQQ.isSessionValid();
            if (token.openid != null) mTencentQQ.setOpenId(token.openid);
            if (token.access_token != null) {
                mTencentQQ.setAccessToken(token.access_token, Long.toString(token.expires_in));
            }
            LogTools.i(TAG, "QQ login(valid=" + bSessionValid + ", token=" + token + ") ...");
            if (bSessionValid && token.openid != null && token.access_token != null) {
                partnerBinding(token.openid, token.access_token);
                return true;
            }

            // Binding also obtains its token through the SDK login; the listener reads isBinding
            // to send it to partnerBinding instead.
            int res = mTencentQQ.login(activity, gStr_QQLoginScope, loginListener = new QQLogin_UiListener());
            LogTools.i(TAG, "mTencentQQ.login, res:" + res);
            result = true;
        } catch (Exception e) {
            LogTools.e(TAG, e);
        }
        return result;
    }

    /**
     * Must be given the Intent from the activity result of the SDK login; it does nothing until
     * login or binding has created the SDK instance.
     */
    public void onLoginResult(Intent data){
        if (mTencentQQ != null){
            mTencentQQ.handleLoginData(data, loginListener);
        }
    }

    /**
     * Calls the SDK logout only while its session is valid; the token saved in preferences stays
     * until clearAccessToken runs.
     */
    public void logout(Context context) {
        try {
            if (mTencentQQ != null) {
                boolean bSessionValid = mTencentQQ.isSessionValid();
                LogTools.e(TAG, "QQ logout(valid=" + bSessionValid + ") ...");
                if (bSessionValid) {
                    mTencentQQ.logout(context);
                }
            }
        } catch (Exception e) {
            LogTools.e(TAG, e);
        }
    }

    /**
     * Posts LoginLoadingEvent(true) before handing the credentials to UserCenter; with no context
     * it only logs, so no loading event is posted.
     */
    private void partnerLogin(String openId, String access_token){
        if (null == context){
            LogTools.e(TAG, "partnerLogin failed, context is null");
        } else {
            EventBus.getDefault().post(new LoginLoadingEvent(true));
            UserCenter.partnerLogin(context, AuthPlatform.qq, openId, access_token);
        }
    }

    /**
     * Binding counterpart of partnerLogin, posting BindingLoadingEvent(true) and then calling a
     * new BindingEngine.
     */
    private void partnerBinding(String openId, String access_token){
        if (null == context){
            LogTools.e(TAG, "partnerLogin failed, context is null");
        } else {
            EventBus.getDefault().post(new BindingLoadingEvent(true));
            new BindingEngine().binding(context, AuthPlatform.qq, openId, access_token);
        }
    }

    /**
     * Removes all four saved token keys; synchronizing on this keeps it from interleaving with
     * updateAccessToken and readLocalAccessToken. It does nothing before a context is captured.
     */
    public void clearAccessToken() {
        synchronized (this) {
            try {
                if (context != null) {
                    SharedPreferences profile = context.getSharedPreferences(SharedRefProfileName, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = profile.edit();
                    editor.remove(SharedRefKey_OpenId);
                    editor.remove(SharedRefKey_AccessToken);
                    editor.remove(SharedRefKey_ExpiresIn);
                    editor.remove(SharedRefKey_ExpiresTime);
                    editor.commit();
                }
            } catch (Exception e) {
                LogTools.e(TAG, e);
            }
        }
    }

    /**
     * Persists the token and also writes the computed absolute expiry back into
     * token.expires_time; nothing is saved while context is null.
     */
    private void updateAccessToken(QQAccessTokenBean token) {
        synchronized (this) {
            try {
                if (context != null) {
                    SharedPreferences profile = context.getSharedPreferences(SharedRefProfileName, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = profile.edit();
                    editor.putString(SharedRefKey_OpenId, token.openid);
                    editor.putString(SharedRefKey_AccessToken, token.access_token);
                    editor.putLong(SharedRefKey_ExpiresIn, token.expires_in);
                    // expires_in is in seconds and expires_time in milliseconds: with expires_in
                    // 3600 and now at 1000000 ms, expires_time becomes 1000000 + 3600000 =
                    // 4600000, computed in long arithmetic.
                    token.expires_time = new Date().getTime() + token.expires_in*1000;
                    editor.putLong(SharedRefKey_ExpiresTime, token.expires_time);
                    editor.commit();
                }
            } catch (Exception e) {
                LogTools.e(TAG, e);
            }
        }
    }

    /**
     * Fills token in place from preferences and returns its absolute expiry in milliseconds.
     * Missing keys give null strings and 0. Any exception, including one from a null context,
     * returns 0, which always fails the caller's freshness check.
     */
    private long readLocalAccessToken(QQAccessTokenBean token) {
        synchronized (this) {
            long result = 0;
            try {
                SharedPreferences profile = context.getSharedPreferences(SharedRefProfileName, Context.MODE_PRIVATE);
                token.openid = profile.getString(SharedRefKey_OpenId, null);
                token.access_token = profile.getString(SharedRefKey_AccessToken, null);
                token.expires_in = profile.getLong(SharedRefKey_ExpiresIn, 0);
                token.expires_time = profile.getLong(SharedRefKey_ExpiresTime, 0);
                result = token.expires_time;
            } catch (Exception e) {
                LogTools.e(TAG, e);
            }
            return result;
        }
    }

    /**
     * Receives the SDK login outcome for both flows; the parse-failure, error and cancel paths
     * each post the matching loading-off event.
     */
    private class QQLogin_UiListener implements IUiListener {
        @Override
        public void onComplete(Object response) {
            try {
                JSONObject jResp = new JSONObject(response.toString());
                LogTools.i(TAG, "onComplete");

                QQAccessTokenBean token = new QQAccessTokenBean();
                // Missing keys leave the fields null or 0; they are still saved and forwarded as
                // they are.
                token.openid = jResp.optString("openid", null);
                token.access_token = jResp.optString("access_token", null);
                token.expires_in = jResp.optLong("expires_in", 0);

                // 持久保存到本地
                updateAccessToken(token);
                LogTools.i(TAG, "onComplete, token=" + token);

                // The token was saved just before this dispatch, so a later call with lastValid
                // can reuse it; isBinding, set by the last login or binding call, picks the
                // target.
                if (isBinding){
                    partnerBinding(token.openid, token.access_token);
                } else {
                    partnerLogin(token.openid, token.access_token);
                }
            } catch(Exception e) {
                // A response that is not valid JSON, or any later exception in this method, ends
                // here and dismisses the loading indicator.
                notifyDismissLoading();
                LogTools.e(TAG, e);
            }
        }

        @Override
        public void onError(UiError error) {
            notifyDismissLoading();
            LogTools.e(TAG, "QQ login error: " + error);
        }

        @Override
        public void onCancel() {
            notifyDismissLoading();
            LogTools.e(TAG, "QQ login cancel");
        }
    }

    /**
     * Posts a loading-off event of the kind matching the current flow, as chosen by isBinding.
     */
    private void notifyDismissLoading(){
        if (isBinding){
            EventBus.getDefault().post(new BindingLoadingEvent(false));
        } else {
            EventBus.getDefault().post(new LoginLoadingEvent(false));
        }
    }

    /**
     * Token data moved between the SDK response, preferences and the backend calls; expires_in is
     * a lifetime in seconds, expires_time an absolute time in epoch milliseconds.
     */
    public static class QQAccessTokenBean implements Event {
        public String openid = null;
        public String access_token = null;
        public long expires_in = 0;
        public long expires_time = 0;

        @Override
        public String toString() {
            // access_token is masked so it never ends up in logs
            return "QQAccessToken(openid=" + openid + ", access_token=" + (access_token == null ? null : "***")
                    + ", expires_in=" + expires_in + ", expires_time=" + expires_time + ")";
        }
    }
}
