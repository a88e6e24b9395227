/*
 * Shares content to Weibo: the WeiBoShare carried by the launch intent builds a request off the
 * main thread, which is then sent with the saved Weibo token while that is still valid. The SDK's
 * reply is handled in onNewIntent, or in onCreate on recreation, and reaches onResponse.
 * onResponse posts ShareStateEvent with the result, plus ShareRespEvent on success, and finishes.
 * gotoShare marks a sent request awaiting its reply; when the screen resumes without one, a 500 ms
 * check reports failure and finishes.
 */
package com.velnerix.huangfeng.wbapi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.utils.LogUtil;
import com.velnerix.bean.event.ShareRespEvent;
import com.velnerix.bean.event.ShareStateEvent;
import com.velnerix.huangfeng.R;
import com.velnerix.share.WeiBoShare;
import com.velnerix.ui.base.BaseAty;
import com.velnerix.util.CommonUnity;
import com.velnerix.util.LogTools;

import java.util.concurrent.Callable;

import org.greenrobot.eventbus.EventBus;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class WeiboShareAty extends BaseAty implements IWeiboHandler.Response {

    /**
     * Extra key under which start passes the serialized WeiBoShare.
     */
    public static final String KEY_SHARE_4_WEIBO = "share_weibo";
    private static final String TAG = "WeiboShareAty";

    private IWeiboShareAPI  mWeiboShareAPI = null;
    private WeiBoShare share;

    /**
     * Does nothing when share is null, so no screen opens.
     */
    public static void start(Context ctx, WeiBoShare share){
        if (share != null) {
            Intent intent = new Intent(ctx, WeiboShareAty.class);
            intent.putExtra(KEY_SHARE_4_WEIBO, share);
            ctx.startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogUtil.enableLog();
        super.onCreate(savedInstanceState);
        mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(this, "YOUR_WEIBO_APP_KEY");
        // Registers with the SDK before any request is sent or response handled.
        mWeiboShareAPI.registerApp();
        share = (WeiBoShare) getIntent().getSerializableExtra(KEY_SHARE_4_WEIBO);
        // On recreation, any response carried by the launch intent is handled here, after share
        // is set, as onResponse reads it.
        if (savedInstanceState != null) {
            mWeiboShareAPI.handleWeiboResponse(getIntent(), this);
        }

        // getRequest runs on an io thread, and the request is sent from the main thread, unless a
        // response handled above has already finished this screen.
        Observable.fromCallable(new Callable<SendMultiMessageToWeiboRequest>() {
            @Override
            public SendMultiMessageToWeiboRequest call() throws Exception {
                return share.getRequest();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<SendMultiMessageToWeiboRequest>() {
                    @Override
                    public void call(SendMultiMessageToWeiboRequest request) {
                        if (!isFinishing()) {
                            startShare(request);
                        }
                    }
                });
        // The loading view stays until onResponse or the delayed check in onResume hides it.
        setLoadingView();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The SDK returns its reply in a new intent; handleWeiboResponse dispatches it to
        // onResponse.
        mWeiboShareAPI.handleWeiboResponse(intent, this);
    }

    /**
     * 开启分享处理
     *
     * @param request
     */
    private void startShare(SendMultiMessageToWeiboRequest request) {

        // Uses the same app key, redirect URL and scope as the Weibo login; a saved token is
        // passed only while its session is valid, otherwise the token string is left empty.
        AuthInfo authInfo = new AuthInfo(that, "YOUR_WEIBO_APP_KEY",
                "https://api.weibo.com/oauth2/default.html", "email");
        Oauth2AccessToken accessToken = AccessTokenKeeper.readAccessToken(that.getApplicationContext());
        String token = "";
        if (accessToken != null && accessToken.isSessionValid()) {
            token = accessToken.getToken();
        }
        // Set before sending so the onResume that follows the return from Weibo knows a reply is
        // still pending.
        gotoShare = true;
        LogTools.e(TAG, "startShare");
        // These callbacks only log; the share outcome is handled in onResponse.
        mWeiboShareAPI.sendRequest(that, request, authInfo, token, new WeiboAuthListener() {

            @Override
            public void onWeiboException(WeiboException arg0) {
                LogTools.e(TAG, "onWeiboException");
            }

            @Override
            public void onComplete(Bundle bundle) {
                LogTools.e(TAG, "onComplete");
            }

            @Override
            public void onCancel() {
                LogTools.e(TAG, "onCancel");
            }
        });
    }

    @Override
    public void onResponse(BaseResponse baseResp) {
        // Cleared first so the delayed check in onResume does not report a second, failed result.
        gotoShare = false;
        boolean succeed = false;
        if (baseResp != null) {
            // 0 is success; 1 (cancel), 2 (failure) and any other code only log and leave succeed
            // false, as does a null response.
            switch (baseResp.errCode) {
                case 0:
                    CommonUnity.showToast(getApplicationContext(), R.string._share_success);
                    LogTools.e(TAG, "onResponse.ERR_OK");
                    succeed = true;
                    ShareRespEvent event = new ShareRespEvent(share.platform);
                    event.otherParams = share.params;
                    EventBus.getDefault().post(event);
                    break;
                case 1:
                    LogTools.e(TAG, "onResponse.ERR_CANCEL");
                    break;
                case 2:
                    LogTools.e(TAG, "onResponse.ERR_FAIL,msg->" + baseResp.errMsg);
                    break;
            }
        }
        // Posted on every response, so listeners get one state event per reply whatever its
        // outcome.
        EventBus.getDefault().post(new ShareStateEvent(succeed, share.platform));
        hideLoadingView();
        finish();
    }

    /**
     * 回跳
     */
    private boolean gotoShare = false;

    @Override
    public void onResume() {
        super.onResume();
        // False on the first resume after onCreate, since the request is only sent later; true
        // once a share was sent and no reply has arrived.
        if (gotoShare) {
            LogTools.e(TAG, "share back");
            // Waits 500 ms and checks again, so a reply that clears gotoShare in that window wins;
            // otherwise the share counts as failed.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (gotoShare) {
                        LogTools.e(TAG, "finish aty");
                        EventBus.getDefault().post(new ShareStateEvent(false, share.platform));
                        hideLoadingView();
                        finish();
                    }
                }
            }, 500);
        }
    }
}
