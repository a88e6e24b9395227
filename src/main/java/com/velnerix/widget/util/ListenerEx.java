/*
 * Turns a share request into a sharing dialog and then into a share call. share() and
 * ShareButtonListener check whether the WX app is installed and supports the needed API level,
 * then open DialogTools' sharing sheet. A DefaultAlertViewClick maps the chosen position to a
 * ShareUtils call, after a network check, an analytics event and closing the dialog. Every
 * callback made by one instance shares its activity, its QQ client and its availability flags.
 */
package com.velnerix.widget.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;
import com.umeng.analytics.MobclickAgent;
import com.velnerix.huangfeng.R;
import com.velnerix.share.ShareUtils;
import com.velnerix.util.AndroidUtils;

public class ListenerEx {
	private static final String TAG = "ListenerEx";
	
	public static final String SHARE_TYPE_WEIXIN = "weixin";
	public static final String SHARE_TYPE_WEIXIN_PY = "weixin_py";
	public static final String SHARE_TYPE_QQ = "qq";
	public static final String SHARE_TYPE_QZONE = "qzone";

	private static final String WX_APP_ID = "YOUR_WECHAT_APP_ID";
	private static final String QQ_APP_ID = "YOUR_QQ_APP_ID";
	
	/**
	 * Read by DefaultAlertViewClick for the QZone and QQ shares. It is also created lazily in
	 * share() when qqExist is true.
	 */
	private Tencent mTencent;
	/**
	 * These flags are set only by the four-argument constructor. The one-argument constructor
	 * leaves them false, so ShareButtonListener then skips WX setup.
	 */
	private boolean mQQExist;
	private boolean mWXExist;
	private boolean mWBExist;
	private Activity mContext;
	
	public ListenerEx(Activity ctx) {
        mContext = ctx;
    }

    /**
     * The QQ client instance is created only when qqExist is true. The QZone and QQ shares use it,
     * so it stays null otherwise until share is called with qqExist true.
     */
    public ListenerEx(Activity ctx, boolean qqExist, boolean wxExist, boolean wbExist) {
        mContext = ctx;
        mQQExist = qqExist;
        mWXExist = wxExist;
        mWBExist = wbExist;
        if (mQQExist) {
            mTencent = Tencent.createInstance(QQ_APP_ID, ctx.getApplicationContext());
        }
    }

    public ListenerEx getInstance() {
        return this;
    }

    public View.OnClickListener createSharingButtonListener(Object args){
    	return new ShareButtonListener(mContext, args);
    }
    
    
    /**
     * Creates and registers a new WX API object on every call. The API level check decides whether
     * the group item appears. The returned dialog is not kept.
     */
    public void share(Activity ctx,boolean qqExist,boolean wxExist,Object data){
    	IWXAPI wxApi = WXAPIFactory.createWXAPI(ctx, WX_APP_ID, true);
		wxApi.registerApp(WX_APP_ID);
		
		 boolean wxInstalled = wxApi.isWXAppInstalled();
		 boolean support = wxApi.getWXAppSupportAPI() >= 0x21020001;
		
		if (qqExist && mTencent == null) {
			mTencent = Tencent.createInstance(QQ_APP_ID, ctx.getApplicationContext());
		}
		DialogTools.showSharingDialog(ctx, qqExist, wxInstalled, support, new DefaultAlertViewClick(data, wxApi));
    }
    
    /**
     * Each share branch needs the network. When netWorkAvailable fails, it shows a toast; no later
     * branch matches that position, so the dialog stays open. A share that runs logs an event
     * tagged with the data's type id and then cancels the dialog. Other positions take no action.
     */
    public class DefaultAlertViewClick implements DialogTools.AlertViewClick{

    	IWXAPI api;
    	Object data;
    	
    	public DefaultAlertViewClick(Object data,IWXAPI api) {
			super();
			this.data = data;
			this.api = api;
			
		}

		@Override
		public void onClick(int position, Dialog dialog) {
			String typeid = ShareUtils.getTypid(data);
			if (position == ButtonType.SINA_WEIBO_POSITION && netWorkAvailable(dialog.getContext())) {
				MobclickAgent.onEvent(mContext, "ShareToSina", typeid);
				ShareUtils.shareToSina(mContext,data);
				dialog.cancel();
			} else if (position == ButtonType.WEIXIN_FRIEND_POSITION && netWorkAvailable(dialog.getContext())) {
				MobclickAgent.onEvent(mContext, "ShareToWXFriend", typeid);
				ShareUtils.shareToWxFriend(mContext, data,api);
				dialog.cancel();
			}else if (position == ButtonType.WEIXIN_GROUP_POSITION && netWorkAvailable(dialog.getContext())) {
				MobclickAgent.onEvent(mContext, "ShareToWXGroup", typeid);
				ShareUtils.shareToWxGroup(mContext, data, api);
				dialog.cancel();
			}else if (position == ButtonType.WEIXIN_CANCEL_POSITON) {
				dialog.cancel();
			}else if (position == ButtonType.QZONE_POSITION && netWorkAvailable(dialog.getContext())) {
				MobclickAgent.onEvent(mContext, "ShareToQzone", typeid);
				ShareUtils.shareToQzone(mTencent, mContext, data);
				dialog.cancel();
			}else if (position == ButtonType.TENCENT_POSITION && netWorkAvailable(dialog.getContext())) {
				MobclickAgent.onEvent(mContext, "ShareToQQ", typeid);
				ShareUtils.shareToQQ(mTencent, mContext, data);
				dialog.cancel();
			}
		}
    };
    
    
    /**
     * Opens the sharing dialog on each click. Without mWXExist, no WX API is made, so both flags
     * stay false and the group item is hidden. The api field keeps the last object created.
     */
    public class ShareButtonListener implements View.OnClickListener{

    	IWXAPI api;
    	Object data;
    	
    	public ShareButtonListener(Context context,Object args) {
    		data = args;
		}
    	
		@Override
		public void onClick(final View v) {
			boolean wxInstalled = false;
			boolean support = false;

			if (mWXExist) {
				api = WXAPIFactory.createWXAPI(mContext, WX_APP_ID, true);
				api.registerApp(WX_APP_ID);
				
				wxInstalled = api.isWXAppInstalled();
				support = api.getWXAppSupportAPI() >= 0x21020001;
			}
			
			DialogTools.showSharingDialog(mContext, mQQExist, wxInstalled, support, new DefaultAlertViewClick(data, api));
		}
    	
    };
    
    /**
     * Returns the result of the connectivity check and shows a short no-network toast when it
     * fails.
     */
    private boolean netWorkAvailable(Context context) {
		boolean netAvailable = AndroidUtils.isNetworkAvailable(context);
		if (!netAvailable) {
			Toast.makeText(context, context.getResources().getString(R.string._text_no_net), Toast.LENGTH_SHORT)
					.show();
		}
		return netAvailable;
	}
}
