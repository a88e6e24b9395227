/*
 * Runs Weibo single sign-on through the SDK's SsoHandler and passes the resulting uid and token to
 * UserCenter as a weibo partner login. The singleton is created on demand, and the default
 * listener calls release on every outcome. So each such login builds a fresh AuthInfo and
 * SsoHandler bound to the activity given. The host activity must forward its result to
 * onLoginResult, which only reaches the handler while an instance exists.
 */
package com.velnerix.huangfeng.wbapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.velnerix.application.VelnerixApp;
import com.velnerix.base.UserCenter;
import com.velnerix.bean.event.LoginLoadingEvent;
import com.velnerix.enums.AuthPlatform;
import com.velnerix.util.LogTools;

import org.greenrobot.eventbus.EventBus;

public class WBLoginHelper {

    private static WBLoginHelper sInstance;
    private static final String TAG = "WBLoginHelper";

    public static WBLoginHelper getInstance(){
        if (null == sInstance){
            sInstance = new WBLoginHelper();
        }
        return sInstance;
    }

    /**
     * Drops every reference and the instance itself; the next getInstance builds a new, empty
     * helper.
     */
    public static void release(){
        if (null != sInstance){
            sInstance.context = null;
            sInstance.mSsoHandler = null;
            sInstance.mAccessToken = null;
            sInstance.mAuthInfo = null;
            sInstance = null;
        }
    }

    /**
     * Static so the host can call it without a reference; does nothing after release or before
     * login created the handler.
     */
    public static void onLoginResult(int requestCode, int resultCode, Intent data){
        if (null != sInstance && null != sInstance.mSsoHandler){
            sInstance.mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    private Context context;
    /** 封装了 "access_token"，"expires_in"，"refresh_token"，并提供了他们的管理功能  */
    private Oauth2AccessToken mAccessToken;
    private SsoHandler mSsoHandler;
    /** 微博授权认证的一些必要参数 */
    private AuthInfo mAuthInfo;

    private WBLoginHelper() {
    }

    public boolean login(Activity aty){
        return login(aty, new AuthListener());
    }

    /**
     * Returns true once authorization has started and false if anything throws; the handler, built
     * on the first call, stays tied to that call's activity for this instance's life.
     */
    public boolean login(Activity aty, WeiboAuthListener authListener){
        boolean result = false;
        try {
            if (context == null) {
                context = aty.getApplicationContext();
            }
            if (null == mSsoHandler){
                // 配置应用信息，进行应用初始化
                mAuthInfo = new AuthInfo(context, "YOUR_WEIBO_APP_KEY", "https://api.weibo.com/oauth2/default.html", "email");
                mSsoHandler = new SsoHandler(aty, mAuthInfo);
            }
            mSsoHandler.authorize(authListener);
            result = true;
        } catch (Throwable t){
            LogTools.e(TAG, t);
        }
        return result;
    }

    private void partnerLogin(String openId, String access_token){
        if (null == context){
            LogTools.e(TAG, "partnerLogin failed, context is null");
        } else {
            EventBus.getDefault().post(new LoginLoadingEvent(true));
            UserCenter.partnerLogin(context, AuthPlatform.weibo, openId, access_token);
        }
    }

    class AuthListener implements WeiboAuthListener {
        @Override
        public void onComplete(Bundle values) {
            // 从 Bundle 中解析 Token
            mAccessToken = Oauth2AccessToken.parseAccessToken(values);
            // partnerLogin must run before release, which nulls the context it needs; the token is
            // saved with the app-wide context for the same reason. The uid serves as the openId.
            if (mAccessToken.isSessionValid()) {

                partnerLogin(mAccessToken.getUid(), mAccessToken.getToken());

                AccessTokenKeeper.writeAccessToken(VelnerixApp.getAppContext(), mAccessToken);
                LogTools.e(TAG, "auth success");
                release();
            } else {
                notifyDismissLoading();
                // For an invalid session the bundle's code is only logged.
                String code = values.getString("code");
                LogTools.e(TAG, "auth failed, code->" + code);
            }
        }

        @Override
        public void onCancel() {
            notifyDismissLoading();
            LogTools.e(TAG, "auth cancel");
        }

        @Override
        public void onWeiboException(WeiboException e) {
            notifyDismissLoading();
            LogTools.e(TAG, "auth WeiboException");
            LogTools.e(TAG, e);
        }

        /**
         * Posts the loading-off event and releases the helper, so the next login starts from
         * scratch.
         */
        private void notifyDismissLoading(){
            EventBus.getDefault().post(new LoginLoadingEvent(false));
            WBLoginHelper.release();
        }

    }

}
