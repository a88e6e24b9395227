/*
 * Receives WeChat callbacks: each intent, at creation or when the activity is reused, is passed to
 * the WeChat API, which calls onResp. A sign-in result is posted as a WXAuthEvent. A share result
 * is posted for the share held in WeChatShareTools, after WeChatShareTools.release is called. The
 * activity finishes after each response, or when the API does not handle the intent.
 */
package com.velnerix.huangfeng.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.velnerix.bean.event.ShareRespEvent;
import com.velnerix.bean.event.ShareStateEvent;
import com.velnerix.bean.event.WXAuthEvent;
import com.velnerix.huangfeng.R;
import com.velnerix.share.WeChatShare;
import com.velnerix.share.WeChatShareTools;
import com.velnerix.util.CommonUnity;
import com.velnerix.util.LogTools;

import org.greenrobot.eventbus.EventBus;

/**
 * WeChat answers here: a sign-in becomes a WXAuthEvent (for WXLoginHelper), a share the share
 * events for the share in flight (WeChatShareTools.sShare). It shows nothing and finishes at once.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private static final String TAG = "WXEntryActivity";
    private IWXAPI mWXApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWXApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", true);
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest callback when the activity is reused.
        setIntent(intent);
        handle(intent);
    }

    private void handle(Intent intent) {
        // When the API does not handle the intent, no response follows, so the activity closes
        // here.
        if (!mWXApi.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onResp(BaseResp resp) {
        LogTools.i(TAG, "onResp errCode:" + resp.errCode);
        if (resp instanceof SendAuth.Resp) {
            SendAuth.Resp auth = (SendAuth.Resp) resp;
            WXAuthEvent event = new WXAuthEvent();
            event.state = auth.state;
            event.code = auth.code;
            event.openid = auth.openId;
            // Success and cancel are separate flags; any other error code leaves both false.
            event.isSuccess = resp.errCode == BaseResp.ErrCode.ERR_OK;
            event.isUserCancelled = resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL;
            EventBus.getDefault().post(event);
        } else if (resp instanceof SendMessageToWX.Resp && WeChatShareTools.sShare != null) {
            // The share is read before release, so its platform and params are still at hand for
            // the events.
            WeChatShare share = WeChatShareTools.sShare;
            WeChatShareTools.release();
            boolean succeed = resp.errCode == BaseResp.ErrCode.ERR_OK;
            // Only a success shows a toast and posts ShareRespEvent with the share's params;
            // ShareStateEvent is posted either way.
            if (succeed) {
                CommonUnity.showToast(getApplicationContext(), R.string._share_success);
                ShareRespEvent event = new ShareRespEvent(share.platform);
                event.otherParams = share.params;
                EventBus.getDefault().post(event);
            }
            EventBus.getDefault().post(new ShareStateEvent(succeed, share.platform));
        }
        // Every response ends the activity.
        finish();
    }
}
