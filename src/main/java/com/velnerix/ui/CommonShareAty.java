/*
 * Performs a single share of a MediaBean to one platform, chosen by a type string passed in the
 * intent. toCommonShareeAty packs the title, media, type and optional user token into extras and
 * starts this activity. onCreate reads them back, and doSharing dispatches on the type to WeChat
 * friend, Moments, QQ, Qzone or Weibo. An unrecognized or missing type finishes the activity at
 * once.
 */
package com.velnerix.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;
import com.velnerix.bean.MediaBean;
import com.velnerix.huangfeng.R;
import com.velnerix.share.ShareUtils;
import com.velnerix.ui.base.BaseAty;
import com.velnerix.util.CommonUnity;
import com.velnerix.util.LogTools;

public class CommonShareAty extends BaseAty {

    public static final String TAG = "CommonShareAty";
    /**
     * Intent extra keys. onCreate reads the type and token by their literal values, so changing
     * these strings breaks that lookup.
     */
    public static String Extra_UserToken = "ut";
    public static String Extra_MediaBean = "mgyy_mediabean";
    public static String Extra_share_Title = "mgyy_sharetitle";
    public static String Extra_Type = "type";
    public static final String SHARE_TYPE_WEIXIN = "weixin";
    public static final String SHARE_TYPE_WEIXIN_PY = "weixin_py";
    public static final String SHARE_TYPE_QQ = "qq";
    public static final String SHARE_TYPE_QZONE = "qzone";
    public static final String SHARE_TYPE_WEIBO = "weibo";
    private Tencent mTencent;

    /**
     * When the media or its cover is null, the method only shows a share-failure toast. A null ut
     * is simply left out of the intent.
     */
    public static void toCommonShareeAty(Context ctx, MediaBean event, String type, String ut) {
        if (event != null && event.cover != null) {
            Intent intent = new Intent(ctx, CommonShareAty.class);
            intent.putExtra(Extra_share_Title, ctx.getResources().getString(R.string._share_title));
            intent.putExtra(Extra_MediaBean, event);
            intent.putExtra(Extra_Type, type);
            if (ut != null) {
                intent.putExtra(Extra_UserToken, ut);
            }
            // NEW_TASK lets a non-activity context, such as the application context, start this
            // screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
        } else {
            CommonUnity.showToast(ctx, R.string._share_fail);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String type = intent.getStringExtra("type");
        String ut = intent.getStringExtra("ut");
        MediaBean videoBean = (MediaBean) intent.getSerializableExtra(Extra_MediaBean);

        doSharing(type, ut, videoBean);


    }

    /**
     * The constant is on the left of each comparison, so a null type falls through to finish
     * instead of throwing.
     */
    private void doSharing(String type, String ut, Object videoBean) {
        /* 微信*/
        if (SHARE_TYPE_WEIXIN.equals(type)) {
            IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", true);
            api.registerApp("YOUR_WX_APP_ID");
            ShareUtils.shareToWxFriend(this, videoBean, api, ut);
        }
         /* 微信朋友圈*/
        else if (SHARE_TYPE_WEIXIN_PY.equals(type)) {
            IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", true);
            api.registerApp("YOUR_WX_APP_ID");
            ShareUtils.shareToWxGroup(this, videoBean, api, ut);
        }
         /* QQ*/

        else if (SHARE_TYPE_QQ.equals(type)) {
            // The Tencent instance is kept in a field, unlike the WeChat API, so it outlives this
            // method.
            mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", this.getApplicationContext());
            ShareUtils.shareToQQ(mTencent, this, videoBean, ut);
        }
         /* QQ空间*/
        else if (SHARE_TYPE_QZONE.equals(type)) {
            mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", this.getApplicationContext());
            ShareUtils.shareToQzone(mTencent, this, videoBean, ut);
        }
          /* 新浪微博*/
        else if (SHARE_TYPE_WEIBO.equals(type)) {
            // Weibo is the only branch that does not receive the user token.
            ShareUtils.shareToSina(this, videoBean);
        } else {
            //invalid type we finish this aty
            finish();
        }
    }

    @Override
    protected boolean hasFragment() {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only logs the call, then passes the result to the base class unchanged.
        LogTools.e("OnQQShare", " onActivityResult...");
        super.onActivityResult(requestCode, resultCode, data);
    }

}
